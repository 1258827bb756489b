/*
 * Turns stored HistoryData into a display-ready snapshot. It builds a seven-day series from the
 * per-day counts, merges per-topic counts with the current topic list, and derives today and
 * weekly totals from that series. The result is a plain immutable value computed for one instant
 * and zone.
 */
package com.bralalix.latenotif.history

import com.bralalix.latenotif.data.Topic
import java.time.LocalDate
import java.time.ZoneId

/** Pre-computed summary: totals, 7-day series, topic breakdown. */
data class StatsSummary(
    val total: Int,
    val today: Int,
    val last7Days: Int,
    /** Contiguous 7 days ending today (oldest → newest); 0 for days with no entries. */
    val week: List<Pair<LocalDate, Int>>,
    /** Topics with a positive count (from aggregate counts), descending by count; ties broken by latest-received first. */
    val topics: List<TopicStat>,
    val since: Long,
) {
    companion object {
        fun of(data: HistoryData, currentTopics: List<Topic>, now: Long, zone: ZoneId): StatsSummary {
            val today = HistoryLog.day(now, zone)
            // Counting d from 6 down to 0 orders days oldest first: if today is T, the list runs
            // T-6 through T. Days are looked up by their ISO string key.
            val week = (6 downTo 0).map { d ->
                val day = today.minusDays(d.toLong())
                day to (data.daily[day.toString()] ?: 0)
            }
            // Topics missing from the current list keep the name and colour stored with their
            // counts.
            val byId = currentTopics.associateBy { it.id }
            val topics = data.counts.map { (id, c) ->
                TopicStat(
                    topicId = id,
                    name = byId[id]?.name ?: c.name,                 // current topic name, fallback to snapshot
                    colorIndex = byId[id]?.colorIndex ?: c.colorIndex,
                    count = c.count,
                    lastTime = c.lastTime,
                )
            }.filter { it.count > 0 }
                .sortedWith(compareByDescending<TopicStat> { it.count }.thenByDescending { it.lastTime })
            // Today is the last series entry and last7Days sums all seven. For example, counts
            // 0,2,0,1,0,0,3 give today 3 and last7Days 6. The values total and since come straight
            // from data.
            return StatsSummary(
                total = data.total,
                today = week.last().second,
                last7Days = week.sumOf { it.second },
                week = week,
                topics = topics,
                since = data.since,
            )
        }
    }
}
