/*
 * Draws the in-app filter settings group as a column faded by the given alpha. The first row holds
 * a switch that writes the screen-filter setting through the repository. Only while that filter is
 * on, a second clickable row appears that calls onPickApps and shows how many apps are filtered.
 * Both rows are told the group size, which follows the same flag, so the switch and the row count
 * stay in step.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository

/** Filtre dans les applications : switch + choix des applications filtrées. */
internal class FilterItemContent(
    private val dim: Float,
    private val state: AppState,
    private val onPickApps: () -> Unit,
    private val repository: TopicRepository,
    private val colors: LateColors,
) {
    /**
     * Runs as an extension on LazyItemScope, so it is meant to be called inside a lazy list item;
     * groupGap spaces the rows.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Column(Modifier.alpha(dim), verticalArrangement = Arrangement.spacedBy(groupGap)) {
        // GroupRow receives each row's index and the group size: 2 when the picker row will show,
        // 1 otherwise, so the first row knows whether it stands alone.
        val size = if (state.screenFilterEnabled) 2 else 1
        GroupRow(0, size) {
            IconTile(LateIcons.eyeOff)
            RowTexts("Filtre dans les applications", "Un cache sur les publications qui spoilent", Modifier.weight(1f))
            // Keyed on repository, remember keeps the same function reference across
            // recompositions until the repository itself changes.
            val onToggle = remember(repository) { repository::setScreenFilterEnabled }
            // The switch is disabled while masterEnabled is off, yet it still shows the stored
            // screen-filter value.
            LateSwitch(state.screenFilterEnabled, onToggle, enabled = state.masterEnabled)
        }
        if (state.screenFilterEnabled) {
            GroupRow(1, size, onClick = onPickApps) {
                IconTile(LateIcons.apps)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Applications filtrées", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    val count = state.filteredApps.size
                    // An empty set gives a prompt instead of a number, one gives the singular, and
                    // for example 3 gives "3 applications".
                    val line = when (count) {
                        0 -> "Aucune application cochée"
                        1 -> "1 application"
                        else -> "$count applications"
                    }
                    Text(line, color = colors.muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.muted)
            }
        }
    }
}
