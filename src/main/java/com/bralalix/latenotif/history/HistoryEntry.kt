package com.bralalix.latenotif.history

import kotlinx.serialization.Serializable

/** One captured notification — kept with its topic + the actual text that was matched. */
@Serializable
data class HistoryEntry(
    val key: String,
    val time: Long,
    val topicId: String,
    val topicName: String,
    val colorIndex: Int,
    val packageName: String,
    val appLabel: String,
    val texts: List<String>,
    /** The keyword/name that actually triggered the topic, if any. */
    val keyword: String? = null
)
