/*
 * Serializable topic record; only the name is required, and every other field has a default.
 */
package com.bralalix.latenotif.transfer

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding accept input that omits those fields.
 */
@Serializable
data class SharedTopic(
    val name: String,
    val keywords: List<String> = emptyList(),
    val enabled: Boolean = true,
    val color: Int = -1,
    val catalogId: String? = null,
    val releaseDates: List<String> = emptyList()
)
