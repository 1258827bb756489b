/*
 * Feeds HistoryLog.add a run of pushes in UTC, then checks how repeats, changed texts and unkept
 * pushes are counted, and that pruning drops old entries and days while the per-topic count
 * carries on.
 */
package com.bralalix.latenotif.history

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryLogTest {
    private val zone = ZoneOffset.UTC
    private val day = 86_400_000L
    private fun entry(key: String, time: Long, texts: List<String> = listOf("Le dragon meurt")) =
        HistoryEntry(key, time, "s", "Série", 2, "com.example.news", "News", texts)

    @Test
    fun addCountsEachPushOnceKeepsWhatItMayAndPrunes() {
        var data = HistoryLog.add(HistoryData(), entry("k", 100 * day), zone)
        data = HistoryLog.add(data, entry("k", 100 * day + 5), zone) // the same notification pushed again
        // A repeat with the same texts is not counted again; the stored entry only takes the newer
        // time.
        assertEquals(listOf(1L, 100 * day + 5), listOf(data.total.toLong(), data.entries.single().time))
        data = HistoryLog.add(data, entry("k", 100 * day + 9, listOf("Le dragon vit")), zone) // updated text
        data = HistoryLog.add(data, entry("hidden", 100 * day + 10), zone, keep = false)
        // The changed text counts again and the unkept push counts without being stored, so 3, and
        // since stays at the first push.
        assertEquals(listOf(3L, 100 * day), listOf(data.total.toLong(), data.since))
        assertEquals(listOf("k"), data.entries.map { it.key })
        assertEquals(mapOf("1970-04-11" to 3), data.daily)

        // 131 days is 1970-05-12 in UTC, 31 days on: the older entry and day are dropped, while
        // the topic count reaches 3 + 1 = 4.
        data = HistoryLog.add(data, entry("late", 131 * day), zone)
        assertEquals(listOf("late"), data.entries.map { it.key })
        assertEquals(mapOf("1970-05-12" to 1), data.daily)
        assertEquals(TopicCount("Série", 2, 4, 131 * day), data.counts["s"])
        assertEquals(entry("late", 131 * day), HistoryLog.findLatest(data, "late"))
    }
}
