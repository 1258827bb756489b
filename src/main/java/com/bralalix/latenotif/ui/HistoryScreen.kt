/*
 * Renders a scrolling history of captured notifications, newest first, optionally filtered to one
 * topic and grouped into day sections. HistoryScreen derives the sorted, deduplicated and grouped
 * lists from HistoryData on every recomposition. It also holds the selection, expansion and
 * clear-confirmation state, and hands each entry to HistoryRow. Rows report taps back through
 * callbacks: toggling changes screen state, opening launches the source app through openApp, and
 * removing or clearing goes to HistoryRepository.
 */
package com.bralalix.latenotif.ui

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryData
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryLog
import com.bralalix.latenotif.history.HistoryRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Builds the list top to bottom as header, intro, actions, optional topic chips, optional empty
 * state, then a header plus rows for each day. The clear dialog sits outside the LazyColumn so it
 * appears over the list.
 */
@Composable
internal fun HistoryScreen(
    state: AppState,
    data: HistoryData,
    history: HistoryRepository,
    repository: TopicRepository,
    onBack: () -> Unit,
) {
    val colors = LateTheme.colors
    val context = LocalContext.current
    val zone = ZoneId.systemDefault()
    // today is passed to every day header so each group's day can be compared against the current
    // date.
    val today = Instant.ofEpochMilli(rememberNow()).atZone(zone).toLocalDate()
    // Holds a topic id, with null meaning all topics. rememberSaveable keeps it across
    // configuration changes, while expanded uses plain remember and so resets.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds row keys built from entry key plus time. Each toggle replaces the whole immutable set,
    // which is what triggers recomposition.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    val confirmClear = rememberSaveable { mutableStateOf(false) }
    // Sorting newest first fixes the order of everything derived below. distinctBy keeps each
    // topic's most recent entry for the chips, and rows stay newest first within each day.
    val entries = data.entries.sortedByDescending { entry: HistoryEntry -> entry.time }
    val topics = entries.distinctBy { entry: HistoryEntry -> entry.topicId }
    // If the selected topic has no entries, visible is empty, so HistoryEmpty shows while the
    // chips remain.
    val visible = entries.filter { entry: HistoryEntry -> selected == null || entry.topicId == selected }
    // groupBy keeps keys in first-seen order, so days come out newest first because entries are
    // already sorted.
    val groups = visible.groupBy { entry -> HistoryLog.day(entry.time, zone) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat()),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        item {
            HistoryScreenTopBarItem(
                onBack = onBack,
                all = entries,
                colors = colors,
                confirmClear = confirmClear,
            )(this)
        }
        item {
            HistoryScreenHeaderItem(
                colors = colors,
            )(this)
        }
        item {
            HistoryScreenSwitchItem(
                state = state,
                repository = repository,
            )(this)
        }
        // Chips appear when at least two distinct topics exist, since a single topic leaves
        // nothing to filter, and stay while a topic is selected so the filter can be reset.
        if (topics.size > 1 || selected != null) {
            item {
                HistoryTopicChips(
                    selected = selected,
                    entries = topics,
                    state = state,
                    onSelect = { topic -> selected = topic },
                )
            }
        }
        if (visible.isEmpty()) {
            item {
                HistoryEmpty(
                    colors = colors,
                    state = state,
                )
            }
        }
        for ((day, items) in groups) {
            // The day- prefix keeps header keys apart from the row keys below.
            item(key = "day-$day") {
                HistoryDayHeader(
                    day = day,
                    today = today,
                    entries = items,
                )
            }
            // Keys pair the entry key with its time, so the same key arriving at different times
            // gives separate rows. The pair must be unique across the list because LazyColumn
            // requires distinct keys.
            items(
                count = items.size,
                key = { index: Int ->
                    val entry = items[index]
                    "${entry.key}-${entry.time}"
                },
            ) { index ->
                val entry = items[index]
                // This is the same string as the item key, reused to test and toggle membership in
                // expanded.
                val key = "${entry.key}-${entry.time}"
                // index and count are positions within the day, not the whole list. For example,
                // the third of five rows that day gets index 2 and count 5.
                HistoryRow(
                    entry = entry,
                    index = index,
                    count = items.size,
                    avatarSeed = entry.colorIndex,
                    expanded = key in expanded,
                    onToggle = { expanded = if (key in expanded) expanded - key else expanded + key },
                    onOpen = { openApp(context, entry.packageName) },
                    onRemove = { history.remove(entry) },
                )
            }
        }
    }
    // Entries are cleared only through the confirm button; dismissing or cancelling just closes
    // the dialog.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            icon = { Text("🗑️") },
            title = { Text("Effacer l'historique ?") },
            text = { Text("Cette action est irréversible.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClear.value = false
                        history.clearEntries()
                    },
                ) {
                    Text("Effacer")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) {
                    Text("Annuler")
                }
            },
        )
    }
}

/**
 * Shows one entry as a card whose whole surface toggles expansion. The expanded part lists every
 * text line, the keyword reason and the open and remove actions.
 */
@Composable
private fun HistoryRow(
    entry: HistoryEntry,
    index: Int,
    count: Int,
    avatarSeed: Int,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = LateTheme.colors
    // Formats the time as 24-hour hour:minute in the device zone, so a notification at 2:05 pm
    // local shows as 14:05.
    val time = Instant.ofEpochMilli(entry.time).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH))
    Column(
        modifier = Modifier
            .padding(bottom = groupGap)
            .fillMaxWidth()
            .clip(groupShape(index, count))
            .background(colors.surface)
            .clickable(role = Role.Button, onClick = onToggle)
            .animateContentSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            TopicAvatar(
                avatarSeed,
                entry.topicName,
                40.dp,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = entry.topicName.ifBlank { "Sans nom" },
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = "${entry.appLabel} · $time",
                    color = colors.muted,
                    fontSize = 14.sp,
                )
            }
            Text(
                text = if (expanded) "Cacher" else "Afficher",
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.chip)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The first text line is styled larger and medium weight as a title; later lines
                // use normal weight.
                entry.texts.forEachIndexed { line, text ->
                    Text(
                        text = text,
                        color = colors.ink,
                        fontSize = if (line == 0) 15.sp else 14.sp,
                        fontWeight = if (line == 0) FontWeight.Medium else FontWeight.Normal,
                        lineHeight = 20.sp,
                    )
                }
                // A non-null keyword marks an entry hidden because of that keyword, which is
                // quoted in the sentence.
                if (entry.keyword != null) {
                    Text(
                        text = "Masqué à cause de « ${entry.keyword} »",
                        modifier = Modifier.padding(top = 4.dp),
                        color = colors.muted,
                        fontSize = 13.sp,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onOpen) {
                    Text("Ouvrir ${entry.appLabel}")
                }
                // Removing one entry calls the repository immediately, with no confirmation step,
                // unlike clearing all.
                TextButton(onClick = onRemove) {
                    Text("Retirer", color = colors.muted)
                }
            }
        }
    }
}

/** Puces de filtre : toutes les entrées, ou celles d'un seul sujet. */
@Composable
private fun HistoryTopicChips(
    selected: String?,
    entries: List<HistoryEntry>,
    state: AppState,
    onSelect: (String?) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SelectChip("Tous", selected == null, { onSelect(null) })
        for (entry in entries) {
            // The topic's current name wins over the one kept with the entry.
            val name = state.topics.find { it.id == entry.topicId }?.name ?: entry.topicName
            SelectChip(name.ifBlank { "Sans nom" }, selected == entry.topicId, { onSelect(entry.topicId) })
        }
    }
}

/** Message affiché quand aucune entrée n'est à montrer. */
@Composable
private fun HistoryEmpty(colors: LateColors, state: AppState) {
    Column(
        modifier = Modifier
            .padding(top = 16.dp)
            .fillMaxWidth()
            .clip(cardShape)
            .background(colors.surface)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Rien à relire", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Text(
            if (state.historyEnabled) "Les notifications masquées apparaîtront ici."
            else "Le texte des notifications n'est pas gardé : active l'option ci-dessus pour les relire ici.",
            color = colors.muted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Intitulé d'un jour : « Aujourd'hui », « Hier » ou la date, avec le nombre d'entrées. */
@Composable
private fun HistoryDayHeader(day: LocalDate, today: LocalDate, entries: List<HistoryEntry>) {
    val label = when (day) {
        today -> "Aujourd'hui"
        today.minusDays(1) -> "Hier"
        else -> day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH))
            .replaceFirstChar { it.titlecase(Locale.FRENCH) }
    }
    SectionLabel(label, entries.size.toString())
}

/**
 * Does nothing when the package has no launch intent. runCatching absorbs any exception thrown by
 * startActivity, so a failed launch does not propagate out of the click handler.
 */
private fun openApp(context: Context, packageName: String) {
    val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
    runCatching { context.startActivity(intent) }
}
