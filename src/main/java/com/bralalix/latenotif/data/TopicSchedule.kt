/*
 * Decides, from a topic's manual switch, its deadlines and its parsed release dates, whether the
 * topic is active at a given instant, and turns that state into UI text. Deadlines are exclusive:
 * the pure queries (isActive, activeRelease, nextRelease) treat a deadline as passed once now
 * reaches it, and expire uses the same bound when it clears the fields. nextChange gives the next
 * instant at which a caller must re-evaluate. toggle, the release-date editors and
 * pruneReleaseDates return modified copies and never mutate the topic they receive.
 */
package com.bralalix.latenotif.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Calculs purs (aucun accès Android) décidant si un thème diffuse à un instant donné.
 * Toutes les méthodes reçoivent leur horloge en paramètre (`now` en millis, `zone` en ZoneId)
 * afin d'être déterministes en test.
 *
 * État d'un thème :
 *  - manuel   : un drapeau `enabled` posé par l'utilisateur, qui s'efface seul à `enabledUntil`.
 *  - calendrier : une liste de sorties (`releaseDates`) ; pendant la fenêtre de diffusion qui
 *    commence à chaque date, le thème est actif. `calendarOffUntil` marque une diffusion qu'on a
 *    désactivée, jusqu'à cet instant.
 */
object TopicSchedule {
    /**
     * Used for the French weekday and month names in the formatters below.
     */
    private val FRENCH = Locale.FRENCH

    /** Durée d'une fenêtre de sortie : la sortie du mercredi court sur mercredi et jeudi. */
    const val RELEASE_WINDOW_DAYS = 2L

    /** Le thème diffuse-t-il à l'instant `now` ? */
    fun isActive(topic: Topic, now: Long, zone: ZoneId): Boolean =
        isManuallyActive(topic, now) || activeRelease(topic, now, zone) != null

    /**
     * A deadline equal to now already counts as expired, which matches the >= test in expire.
     */
    fun isManuallyActive(topic: Topic, now: Long): Boolean =
        topic.enabled && (topic.enabledUntil == null || now < topic.enabledUntil)

    /** Date de la sortie la plus récente dont la fenêtre est en cours à `now`, ou null. */
    fun activeRelease(topic: Topic, now: Long, zone: ZoneId): LocalDate? {
        // A pending switch-off hides every release window, not only the one it was taken from,
        // until it passes.
        if (topic.calendarOffUntil != null && now < topic.calendarOffUntil) return null
        // The day comes from the given zone, so the same instant can fall on different days in
        // different zones.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return releaseDates(topic).filter {
            // A release on day D matches D and D+1 but not D+2. When two windows overlap,
            // maxOrNull keeps the later release.
            !today.isBefore(it) && today.isBefore(it.plusDays(RELEASE_WINDOW_DAYS))
        }.maxOrNull()
    }

    /** Plus proche sortie à venir (date ≥ aujourd'hui), ou null s'il n'y en a pas. */
    fun nextRelease(topic: Topic, now: Long, zone: ZoneId): LocalDate? {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return releaseDates(topic).filter { !it.isBefore(today) }.minOrNull()
    }

    /** Fin de la fenêtre de diffusion d'une sortie, en millis. */
    fun releaseWindowEnd(date: LocalDate, zone: ZoneId): Long =
        date.plusDays(RELEASE_WINDOW_DAYS).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Stored strings that are not ISO dates are skipped instead of throwing, so callers only ever
     * see valid dates.
     */
    fun releaseDates(topic: Topic): List<LocalDate> =
        topic.releaseDates.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }

    /** Plus proche instant futur où l'état d'un thème peut changer (expiration ou sortie). */
    fun nextChange(topics: List<Topic>, now: Long, zone: ZoneId): Long? =
        topics.flatMap { topic ->
            buildList {
                topic.enabledUntil?.let(::add)
                topic.calendarOffUntil?.let(::add)
                for (date in releaseDates(topic)) {
                    // Both window bounds are listed so a scheduler wakes when a release starts and
                    // again when it ends. The strict > now filter drops an event that falls
                    // exactly at now.
                    add(date.atStartOfDay(zone).toInstant().toEpochMilli()) // début de la fenêtre
                    add(releaseWindowEnd(date, zone))                       // fin de la fenêtre
                }
            }
        }.filter { it > now }.minOrNull()

    /** Instant auquel un choix temporaire expire, calculé depuis `now`. */
    fun until(choice: TemporaryChoice, now: Long, zone: ZoneId): Long {
        val start = Instant.ofEpochMilli(now).atZone(zone)
        val end = when (choice) {
            // ZonedDateTime.plusHours adds exact elapsed time, so the end is a true 24 hours later
            // even across a DST change.
            TemporaryChoice.HOURS_24 -> start.plusHours(24)
            TemporaryChoice.HOURS_48 -> start.plusHours(48)
            TemporaryChoice.UNTIL_SUNDAY ->
                start.toLocalDate().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
                    .plusDays(1).atStartOfDay(zone)
            // plusDays keeps the local clock time, so across a DST change a week can last 167 or
            // 169 hours.
            TemporaryChoice.WEEK -> start.plusDays(7)
        }
        return end.toInstant().toEpochMilli()
    }

    /** Efface les échéances dépassées ; une échéance manuelle expirée remet aussi le thème à off. Idempotent. */
    fun expire(topics: List<Topic>, now: Long): List<Topic> = topics.map { topic ->
        when {
            // When both deadlines have passed, only this branch runs on this call. The old
            // calendarOffUntil no longer has any effect in activeRelease.
            topic.enabledUntil != null && now >= topic.enabledUntil ->
                topic.copy(enabled = false, enabledUntil = null)
            topic.calendarOffUntil != null && now >= topic.calendarOffUntil ->
                topic.copy(calendarOffUntil = null)
            else -> topic
        }
    }

    /** Bascule un thème, en tenant compte de son type (manuel vs calendrier). */
    fun toggle(topic: Topic, enabled: Boolean, now: Long, zone: ZoneId): Topic =
        if (enabled) {
            // Clearing calendarOffUntil lets a release window that was switched off show again.
            topic.copy(enabled = true, enabledUntil = null, calendarOffUntil = null)
        } else {
            // Désactiver coupe aussi une diffusion planifiée en cours : on mémorise la fin de
            // fenêtre si le thème diffusait réellement, sinon on garde l'échéance existante.
            val active = activeRelease(topic, now, zone)
            topic.copy(
                enabled = false,
                enabledUntil = null,
                calendarOffUntil = active?.let { releaseWindowEnd(it, zone) } ?: topic.calendarOffUntil,
            )
        }

    /**
     * Stores sorted, de-duplicated ISO strings and drops any entry that cannot be parsed.
     */
    fun addReleaseDate(topic: Topic, date: LocalDate): Topic =
        topic.copy(releaseDates = (releaseDates(topic) + date).distinct().sorted().map { it.toString() })

    /**
     * Keeps the existing order. As in addReleaseDate, entries that cannot be parsed are lost.
     */
    fun removeReleaseDate(topic: Topic, date: LocalDate): Topic =
        topic.copy(releaseDates = releaseDates(topic).filter { it != date }.map { it.toString() })

    /**
     * Écarte les sorties dont la fenêtre est déjà close à `now`.
     * Retourne le thème inchangé s'il n'y a rien à élaguer (même référence).
     */
    fun pruneReleaseDates(topic: Topic, now: Long, zone: ZoneId): Topic {
        val all = releaseDates(topic)
        val kept = all.filter { releaseWindowEnd(it, zone) > now }
        // Unparsable entries are dropped only when at least one date is pruned, because the sizes
        // compared are both counted after parsing.
        return if (kept.size != all.size) topic.copy(releaseDates = kept.map { it.toString() }) else topic
    }

    /**
     * Ligne d'état lisible pour l'UI, ou null s'il n'y a rien à dire.
     * Les dates s'expriment en instants ("masqué jusqu'à demain soir"), jamais en "24 h" glissants.
     */
    fun describe(topic: Topic, now: Long, zone: ZoneId): String? {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when {
            // A manual deadline takes priority over any calendar text.
            isManuallyActive(topic, now) && topic.enabledUntil != null ->
                "Masqué jusqu'à ${formatMoment(topic.enabledUntil, now, zone)}"
            activeRelease(topic, now, zone) != null -> {
                val released = activeRelease(topic, now, zone)!!
                // A two-day window means the active release is either today or yesterday.
                if (released == today) "Sortie aujourd'hui · masqué jusqu'à demain soir"
                else "Sortie d'hier · masqué jusqu'à ce soir"
            }
            // A manual topic with no deadline shows nothing, even if it has future releases.
            isManuallyActive(topic, now) -> null // manuel sans échéance, pas de ligne
            else -> nextRelease(topic, now, zone)?.let { "Prochaine sortie : ${formatDay(it, today)}" }
        }
    }

    fun formatMoment(millis: Long, now: Long, zone: ZoneId): String {
        var moment = Instant.ofEpochMilli(millis).atZone(zone)
        // Une échéance calée à minuit s'affiche comme la veille à 23:59
        // (ex. lundi 00:00 → dimanche 23:59).
        if (moment.toLocalTime() == LocalTime.MIDNIGHT) moment = moment.minusMinutes(1)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = moment.toLocalDate()
        val time = moment.format(DateTimeFormatter.ofPattern("HH:mm", FRENCH))
        return when {
            day == today -> "aujourd'hui $time"
            day == today.plusDays(1) -> "demain $time"
            // Moments less than seven days ahead show only an abbreviated weekday. Later moments
            // show the day and month.
            day.isBefore(today.plusDays(7)) -> "${moment.format(DateTimeFormatter.ofPattern("EEE", FRENCH))} $time"
            else -> "${moment.format(DateTimeFormatter.ofPattern("d MMM", FRENCH))} $time"
        }
    }

    fun formatDay(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "aujourd'hui"
        today.plusDays(1) -> "demain"
        else -> date.format(
            DateTimeFormatter.ofPattern(if (date.year == today.year) "EEE d MMM" else "EEE d MMM yyyy", FRENCH),
        )
    }
}
