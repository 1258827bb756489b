/*
 * Holds the app's persisted settings; since every field has a default, missing keys decode
 * cleanly.
 */
package com.bralalix.latenotif.data

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val masterEnabled: Boolean = true,
    val topics: List<Topic> = emptyList(),
    val screenFilterEnabled: Boolean = false,
    val filteredApps: Set<String> = emptySet(),
    val historyEnabled: Boolean = true
)
