/*
 * Keeps a notification history as immutable HistoryData snapshots: every function returns a
 * changed copy, so callers must store the result. add replaces any entry with the same key,
 * updates the per-topic and per-day counters unless the push is a duplicate, then prunes. prune
 * trims entries by a millisecond cutoff and daily keys by calendar day in the given zone.
 */
package com.bralalix.latenotif.history

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure log logic (add with dedupe, prune by age).
 *
 * Per-topic counts in [HistoryData.counts] are *cumulative*: they only grow
 * here and are wiped explicitly by [resetStats]. Entries and the daily counts
 * in [HistoryData.daily] are pruned to the last [DAYS_KEPT] days.
 */
object HistoryLog {
    const val MAX_ENTRIES = 300
    const val DAYS_KEPT = 30L
    private const val DAY_MS = 24L * 60 * 60 * 1000

    fun day(time: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    /**
     * Update cumulative counts for [entry]; skip counting duplicate re-pushes.
     * When [keep] is false the entry is counted but not stored in the viewable list.
     */
    fun add(data: HistoryData, entry: HistoryEntry, zone: ZoneId, keep: Boolean = true): HistoryData {
        // A re-push with the same key, topic and texts is a duplicate: it still replaces the
        // stored entry, but the counters are left unchanged.
        val duplicate = data.entries.any {
            it.key == entry.key && it.topicId == entry.topicId && it.texts == entry.texts
        }
        // Older entries with this key are always dropped, even when keep is false, so at most one
        // entry per key remains; sorting by time then takeLast keeps the newest 300.
        val kept = (data.entries.filterNot { it.key == entry.key } + listOfNotNull(if (keep) entry else null))
            .sortedBy { it.time }
            .takeLast(MAX_ENTRIES)
        if (duplicate) return prune(data.copy(entries = kept), entry.time, zone)

        val prev = data.counts[entry.topicId]
        val counts = data.counts + (entry.topicId to TopicCount(
            name = entry.topicName, colorIndex = entry.colorIndex,
            count = (prev?.count ?: 0) + 1, lastTime = entry.time
        ))
        val d = day(entry.time, zone).toString()
        val daily = data.daily + (d to ((data.daily[d] ?: 0) + 1))
        // A since of 0 means nothing has been counted yet, which is the value resetStats sets, so
        // the first counted entry after a reset starts the period.
        val since = if (data.since == 0L) entry.time else data.since // start counting now
        return prune(HistoryData(kept, counts, daily, since), entry.time, zone)
    }

    /** Cap the viewable entries and daily counts to the last [DAYS_KEPT] days. Per-topic counts not touched. */
    fun prune(data: HistoryData, now: Long, zone: ZoneId): HistoryData {
        // Entries use a rolling window of 30 × 24 hours, while daily keys keep the 30 calendar
        // days ending today. For example, if now falls on the 30th, keys from the 1st onward stay.
        // Keys that cannot be parsed as dates are dropped.
        val cutoff = now - DAYS_KEPT * DAY_MS
        val earliest = day(now, zone).minusDays(DAYS_KEPT - 1)
        return data.copy(
            entries = data.entries.filter { it.time >= cutoff },
            daily = data.daily.filterKeys { runCatching { !LocalDate.parse(it).isBefore(earliest) }.getOrDefault(false) }
        )
    }

    /** Remove a single entry. Cumulative stats unaffected. */
    fun remove(data: HistoryData, key: String, time: Long): HistoryData =
        data.copy(entries = data.entries.filterNot { it.key == key && it.time == time })

    /** Wipe the viewable entries only. Cumulative stats unaffected. */
    fun clearEntries(data: HistoryData): HistoryData = data.copy(entries = emptyList())

    /** Wipe ONLY the statistics (per-topic counts + daily graph). Entries untouched. */
    fun resetStats(data: HistoryData): HistoryData =
        data.copy(counts = emptyMap(), daily = emptyMap(), since = 0L)

    /** Most recent entry for a given notification key. */
    fun findLatest(data: HistoryData, key: String): HistoryEntry? =
        data.entries.lastOrNull { it.key == key }
}
