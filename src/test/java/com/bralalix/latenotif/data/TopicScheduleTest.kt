package com.bralalix.latenotif.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicScheduleTest {
    private val zone = ZoneId.of("Europe/Paris")
    private fun at(time: String) = LocalDateTime.parse(time).atZone(zone).toInstant().toEpochMilli()
    private fun active(topic: Topic, time: String) = TopicSchedule.isActive(topic, at(time), zone)
    /** A release on Wednesday 5 March 2025, beside a date that does not parse. */
    private val release = Topic("s", "Série", releaseDates = listOf("2025-03-05", "bientôt"))

    @Test
    fun releaseWindowRunsOverTheDayAndTheNext() {
        assertEquals(listOf(false, true, true, false),
            listOf("2025-03-04T23:59", "2025-03-05T00:00", "2025-03-06T23:59", "2025-03-07T00:00").map { active(release, it) })
        assertEquals(LocalDate.of(2025, 3, 5), TopicSchedule.nextRelease(release, at("2025-03-05T12:00"), zone))
        assertEquals(at("2025-03-05T00:00"), TopicSchedule.nextChange(listOf(release), at("2025-03-01T00:00"), zone))
        assertEquals(at("2025-03-07T00:00"), TopicSchedule.nextChange(listOf(release), at("2025-03-05T00:00"), zone))
        assertEquals(emptyList<String>(), TopicSchedule.pruneReleaseDates(release, at("2025-03-07T00:00"), zone).releaseDates)
        assertEquals("Sortie d'hier · masqué jusqu'à ce soir", TopicSchedule.describe(release, at("2025-03-06T09:00"), zone))
    }

    @Test
    fun manualDeadlineExpiresAndSwitchingOffDuringAReleaseHoldsUntilItsEnd() {
        val manual = Topic("m", "Manuel", enabled = true, enabledUntil = at("2025-03-01T10:00"))
        assertEquals(listOf(true, false), listOf("2025-03-01T09:59", "2025-03-01T10:00").map { active(manual, it) })
        assertEquals(manual.copy(enabled = false, enabledUntil = null), TopicSchedule.expire(listOf(manual), at("2025-03-01T10:00")).single())
        assertEquals(manual, TopicSchedule.expire(listOf(manual), at("2025-03-01T09:00")).single())

        val off = TopicSchedule.toggle(release, false, at("2025-03-06T08:00"), zone)
        assertEquals(at("2025-03-07T00:00"), off.calendarOffUntil)
        assertEquals(false, active(off, "2025-03-06T09:00"))
        assertEquals(null, TopicSchedule.expire(listOf(off), at("2025-03-07T00:00")).single().calendarOffUntil)
        val on = TopicSchedule.toggle(off, true, at("2025-03-06T09:00"), zone)
        assertEquals(listOf(true, null, true), listOf(on.enabled, on.calendarOffUntil, active(on, "2025-03-06T09:00")))
        // Switching off outside any release keeps no calendar mark.
        assertEquals(null, TopicSchedule.toggle(manual, false, at("2025-03-01T09:00"), zone).calendarOffUntil)
    }

    @Test
    fun temporaryChoicesEndAtTheirInstant() {
        val wednesday = at("2025-03-05T15:30")
        assertEquals(
            listOf(at("2025-03-06T15:30"), at("2025-03-07T15:30"), at("2025-03-10T00:00"), at("2025-03-12T15:30")),
            TemporaryChoice.entries.map { TopicSchedule.until(it, wednesday, zone) })
        // Across the spring-forward night, 24 h are 24 real hours; a week keeps the clock time.
        val saturday = at("2025-03-29T12:00")
        assertEquals(at("2025-03-30T13:00"), TopicSchedule.until(TemporaryChoice.HOURS_24, saturday, zone))
        assertEquals(at("2025-04-05T12:00"), TopicSchedule.until(TemporaryChoice.WEEK, saturday, zone))
    }
}
