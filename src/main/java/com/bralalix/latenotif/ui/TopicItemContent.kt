/*
 * Renders one topic as a row in a grouped list: a tappable area with avatar and summary text that
 * calls onEdit, plus a switch that writes the topic's enabled flag through the repository. The
 * switch state and status line come from TopicSchedule for the given time and zone, and the
 * suggestion marker is shown when the topic's id is a key in suggestions.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.TopicSchedule
import java.time.ZoneId

@Composable
internal fun TopicItemContent(
    topic: Topic, index: Int, now: Long, zone: ZoneId,
    suggestions: Map<String, List<String>>, dim: Float,
    state: AppState, colors: LateColors,
    onEdit: (Topic) -> Unit, repository: TopicRepository,
) {
    val keywordCount = topic.keywords.size
    val active = TopicSchedule.isActive(topic, now, zone)
    // Singular only for exactly one keyword, so 0 gives "0 mots-clés".
    val countText = if (keywordCount == 1) "1 mot-cl\u00e9" else "$keywordCount mots-cl\u00e9s"
    // May be null, in which case the keyword count is shown instead.
    val status = TopicSchedule.describe(topic, now, zone)
    val hasSuggestion = topic.id in suggestions
    // Padding comes before clip and background, so the bottom gap stays outside the surface; the
    // clip shape depends on the row's position among all topics.
    Row(
        modifier = Modifier
            .padding(bottom = groupGap)
            .alpha(dim)
            .fillMaxWidth()
            .clip(groupShape(index, state.topics.size))
            .background(colors.surface)
            .heightIn(min = 76.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the leftover width so the switch stays at the end; clickable precedes
        // padding, so the padded area is tappable too.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(role = Role.Button) { onEdit(topic) }
                .padding(start = 16.dp, top = 14.dp, end = 8.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TopicAvatar(colorIndex = topic.colorIndex, name = topic.name)
            // Example: no status, three keywords and a suggestion give "3 mots-clés · nouveaux
            // mots".
            RowTexts(topic.name.ifBlank { "Sans nom" }, listOfNotNull(status ?: countText, if (hasSuggestion) "nouveaux mots" else null).joinToString(" \u00b7 "))
        }
        Box(modifier = Modifier.padding(end = 16.dp), contentAlignment = Alignment.TopStart) {
            // Shows the schedule-derived active state, and cannot be toggled while masterEnabled
            // is false.
            LateSwitch(checked = active, onCheckedChange = { on -> repository.setTopicEnabled(topic.id, on) }, enabled = state.masterEnabled)
        }
    }
}
