/*
 * Shows how many notifications were hidden, as a scrolling page built from a single StatsSummary
 * computed from the history data, the state's topics, the current instant and the device time
 * zone. StatsScreen lays out a header, the highlighted total, two small counters, a seven-day bar
 * chart drawn by WeekBars and a per-topic list with proportional bars. Every figure on the page is
 * read from that one summary, so the sections always agree with each other. A confirmation dialog,
 * held in saveable state, guards the reset, which is handed to HistoryRepository.resetStats.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.history.HistoryData
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.history.StatsSummary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Écran de statistiques : combien de notifications ont été masquées, par jour
 * et par sujet, d'après [StatsSummary].
 */
@Composable
fun StatsScreen(
    state: AppState,
    data: HistoryData,
    history: HistoryRepository,
    onBack: () -> Unit,
) {
    val colors = LateTheme.colors
    // The same zone is passed to StatsSummary.of and used to format the start date, so day
    // boundaries in the counts match the dates shown.
    val zone = ZoneId.systemDefault()

    val now = rememberNow()
    // The summary is not remembered, so it is recomputed from data, topics, now and zone on every
    // recomposition.
    val stats = StatsSummary.of(data, state.topics, now, zone)

    // rememberSaveable keeps an open confirmation dialog open across configuration changes such as
    // rotation.
    var confirmReset by rememberSaveable { mutableStateOf(false) }

    // Modifier order matters here: the safe-drawing insets are applied outside the scroll, while
    // the 16dp side padding and the 32dp bottom padding are applied inside it and so scroll with
    // the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat())
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // La barre supérieure défile avec le contenu.
        TopBar(onBack = onBack)

        Column(
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Statistiques",
                style = pageTitle,
                color = colors.ink,
            )
            // A `since` value of zero or less is treated as "no start yet", and the explanatory
            // sentence is shown instead of a date.
            Text(
                text = if (stats.since > 0) {
                    // `since` is read as epoch milliseconds and shown in French in the chosen
                    // zone: the day without a leading zero, the full month name and a four-digit
                    // year.
                    val depuis = Instant.ofEpochMilli(stats.since)
                        .atZone(zone)
                        .format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH))
                    "Depuis le $depuis"
                } else {
                    "Le comptage commence à la première notification masquée."
                },
                color = colors.muted,
                fontSize = 15.sp,
            )
        }

        // ─── Le total, mis en avant ──────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(colors.accentContainer)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stats.total.toString(),
                color = colors.onAccentContainer,
                fontSize = 48.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 52.sp,
            )
            // Only a total of exactly 1 takes the singular; 0 and every larger number use the
            // plural wording.
            Text(
                text = if (stats.total == 1) "notification masquée"
                else "notifications masquées",
                color = colors.onAccentContainer.copy(alpha = 0.85f),
                fontSize = 16.sp,
            )
        }

        // Both small counters get weight 1f, so they split the row width equally after the 12dp
        // gap.
        Row(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SmallStat(label = "Aujourd'hui", value = stats.today, modifier = Modifier.weight(1f))
            SmallStat(label = "7 derniers jours", value = stats.last7Days, modifier = Modifier.weight(1f))
        }

        // ─── Détail par jour ─────────────────────────────────────────────
        SectionLabel(text = "7 derniers jours")
        // The chart is always drawn, even when every day is zero, because WeekBars gives empty
        // days a thin placeholder bar.
        SectionCard {
            WeekBars(
                stats = stats,
                modifier = Modifier.padding(vertical = 20.dp),
            )
        }

        // ─── Détail par sujet ────────────────────────────────────────────
        SectionLabel(text = "Par sujet", count = stats.topics.size.toString())
        // This branch also protects the `maxOf` call below, which would throw on an empty topic
        // list.
        if (stats.topics.isEmpty()) {
            SectionCard {
                Text(
                    text = "Aucun sujet n'a encore rien masqué.",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = colors.muted,
                    fontSize = 15.sp,
                )
            }
        } else {
            // On règle les barres sur le plus gros sujet : c'est lui qui
            // remplit la largeur, les autres le suivent en proportion.
            val plafond = stats.topics.maxOf { it.count }.coerceAtLeast(1)
            // The list keeps the order of `stats.topics`. The bars are scaled against the count of
            // the largest topic, which is never below 1, so a list where every count is zero still
            // divides safely.
            Column(
                verticalArrangement = Arrangement.spacedBy(groupGap),
                horizontalAlignment = Alignment.Start,
            ) {
                stats.topics.forEachIndexed { i, topic ->
                    GroupRow(index = i, count = stats.topics.size, minHeight = 68.dp) {
                        TopicAvatar(colorIndex = topic.colorIndex, name = topic.name, size = 40.dp)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A blank topic name falls back to a placeholder. The name has
                                // weight 1f and is cut to one line with an ellipsis, so a long
                                // name never pushes the count off the row.
                                Text(
                                    text = topic.name.ifBlank { "Sans nom" },
                                    modifier = Modifier.weight(1f),
                                    color = colors.ink,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = topic.count.toString(),
                                    color = colors.ink,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // Barre de progression proportionnelle au plafond.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(colors.chip),
                            ) {
                                // The filled width is count divided by the ceiling. For example,
                                // with topics of 10 and 4 the ceiling is 10, so the bars fill 100%
                                // and 40% of the grey track.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(fraction = topic.count.toFloat() / plafond)
                                        .fillMaxHeight()
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(colors.topic(topic.colorIndex)),
                                )
                            }
                        }
                    }
                }
            }
        }

        // ─── Limites, dites franchement ──────────────────────────────────
        Text(
            text = "Seules les notifications sont comptées : les caches posés dans les " +
                "applications ne le sont pas. Les chiffres restent si l'historique est " +
                "effacé ou si un sujet est supprimé.",
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp),
            color = colors.muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        // The reset button is only offered when something has been counted, so the dialog cannot
        // be opened from an empty page.
        if (stats.total > 0) {
            TextButton(
                onClick = { confirmReset = true },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Réinitialiser") }
        }
    }

    // The dialog is placed outside the scrolling column, so it stays separate from the page's
    // scroll position.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Réinitialiser les statistiques ?") },
            text = { Text("Les chiffres seront remis à zéro.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    history.resetStats()
                }) { Text("Effacer") }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("Annuler") }
            },
        )
    }
}

/** Petite case de chiffre clé, à côté du total. */
@Composable
private fun SmallStat(label: String, value: Int, modifier: Modifier = Modifier) {
    val colors = LateTheme.colors
    // The caller's modifier comes first, so its weight or size is applied before the card's clip,
    // background and inner padding.
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(colors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = value.toString(),
            color = colors.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = label,
            color = colors.muted,
            fontSize = 14.sp,
        )
    }
}

/**
 * Les sept derniers jours, une barre par jour. Chaque barre a une hauteur
 * proportionnelle au jour le plus chargé.
 */
@Composable
internal fun WeekBars(stats: StatsSummary, modifier: Modifier = Modifier) {
    val colors = LateTheme.colors
    // The busiest day sets the scale, clamped to at least 1 so an all-zero week still divides
    // safely. `stats.week` must not be empty, since `maxOf` throws on an empty list.
    val plafond = stats.week.maxOf { it.second }.coerceAtLeast(1)
    // The "EEEEE" pattern gives the narrow form of the French day name, a single letter, which is
    // then uppercased.
    val jourCourt = DateTimeFormatter.ofPattern("EEEEE", Locale.FRENCH)

    // Les barres ne disent rien aux lecteurs d'écran : on les remplace par un
    // résumé jour par jour.
    val resume = stats.week.joinToString(", ") { (date, count) ->
        "${date.format(DateTimeFormatter.ofPattern("EEEE", Locale.FRENCH))} : $count"
    }

    // `clearAndSetSemantics` replaces the semantics of every child bar and label with that single
    // description. The row is 150dp tall and aligns its columns to the bottom, so all bars share
    // one baseline.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(150.dp)
            .clearAndSetSemantics { contentDescription = "Notifications masquées par jour. $resume" },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The entry at the last index is treated as today and gets a bold, darker day letter. This
        // relies on `stats.week` being in chronological order with today last.
        stats.week.forEachIndexed { index, (date, count) ->
            val aujourdhui = index == stats.week.lastIndex
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Le chiffre seulement quand il n'est pas nul.
                if (count > 0) {
                    // Zero days show no number, which leaves their bar with nothing above it.
                    Text(
                        text = count.toString(),
                        color = colors.muted,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Height is count × 90 / ceiling dp, so the busiest day is 90dp tall. This leaves
                // room in the 150dp row for the number, the day letter and the 4dp and 8dp
                // spacers. With a ceiling of 12, a count of 3 gives 22.5dp. A count of 1 against a
                // ceiling of 100 would give 0.9dp but is raised to 4dp, and a zero day gets a 2dp
                // bar in the divider colour.
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(
                            ((count * 90f / plafond)).coerceAtLeast(if (count > 0) 4f else 2f).dp,
                        )
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(if (count > 0) colors.accent else colors.divider),
                )
                Spacer(Modifier.height(8.dp))
                // The letter is uppercased with `Locale.ROOT`, so the result does not change with
                // the device locale.
                Text(
                    text = date.format(jourCourt).uppercase(Locale.ROOT),
                    color = if (aujourdhui) colors.ink else colors.muted,
                    fontSize = 12.sp,
                    fontWeight = if (aujourdhui) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}
