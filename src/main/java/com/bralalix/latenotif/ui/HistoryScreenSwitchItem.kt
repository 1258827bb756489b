/*
 * Renders the settings row that turns kept notification text on or off. It holds an icon tile, a
 * title with a subtitle, and a switch, and state.historyEnabled decides both the subtitle wording
 * and the switch position.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository

internal class HistoryScreenSwitchItem(
    private val state: AppState,
    private val repository: TopicRepository,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        GroupRow(0, 1) {
            IconTile(LateIcons.history)
            RowTexts(
                "Garder le texte des notifications",
                if (state.historyEnabled) "Rangé sur le téléphone uniquement" else "Seules les statistiques sont comptées",
                Modifier.weight(1F),
            )
            // A toggle goes to repository.setHistoryEnabled through a method reference. This item
            // reads the flag only from state.
            LateSwitch(state.historyEnabled, repository::setHistoryEnabled)
        }
    }
}
