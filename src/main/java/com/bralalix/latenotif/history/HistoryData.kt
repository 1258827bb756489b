/*
 * Holds a serializable notification-history snapshot; every field has a default, so input missing
 * fields still decodes.
 */
package com.bralalix.latenotif.history

import kotlinx.serialization.Serializable

/**
 * Persisted snapshot of the notification history.
 *
 * - [entries] is the detail list of received messages.
 * - [counts] is the per-topic rollup.
 * - [daily] is the per-day message count.
 * - [since] is an epoch-millis timestamp (0 = not recorded).
 *
 * [total] is derived from [counts] rather than stored separately.
 */
@Serializable
data class HistoryData(
    val entries: List<HistoryEntry> = emptyList(),
    val counts: Map<String, TopicCount> = emptyMap(),
    val daily: Map<String, Int> = emptyMap(),
    val since: Long = 0L,
) {
    /**
     * Recomputed on each access by summing every topic's count, giving 0 when counts is empty; it
     * has no backing field, so it is never serialized.
     */
    val total: Int get() = counts.values.sumOf { it.count }
}
