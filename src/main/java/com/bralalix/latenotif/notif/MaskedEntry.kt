/*
 * Snapshot of one hidden notification: topic, palette index, app label, texts and tap intent.
 */
package com.bralalix.latenotif.notif

import android.app.PendingIntent

data class MaskedEntry(
    val topicName: String,
    val colorIndex: Int,
    val appLabel: String,
    val texts: List<String>,
    val contentIntent: PendingIntent?,
)
