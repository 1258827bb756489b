/*
 * Describes the serializable shape of a whole-app backup; every field has a default, so a payload
 * missing fields still decodes.
 */
package com.bralalix.latenotif.transfer

import kotlinx.serialization.Serializable

/**
 * A whole-app backup: every topic plus, optionally, the screen filter
 * settings. [format] and [version] identify the payload layout.
 */
@Serializable
data class BackupFile(
    val format: String = FORMAT,
    val version: Int = 1,
    val exportedAt: Long = 0L,
    val topics: List<SharedTopic> = emptyList(),
    val screenFilterEnabled: Boolean? = null,
    val filteredApps: List<String>? = null
) {
    companion object {
        /**
         * Default for format, so every newly built BackupFile carries this marker.
         */
        const val FORMAT = "latenotif"
    }
}
