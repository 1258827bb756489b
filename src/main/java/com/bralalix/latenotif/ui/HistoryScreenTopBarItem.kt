/*
 * Draws the history list's top bar. It has a back action and, when there is at least one entry, a
 * delete button tinted with the muted color.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bralalix.latenotif.history.HistoryEntry

internal class HistoryScreenTopBarItem(
    private val onBack: () -> Unit,
    private val all: List<HistoryEntry>,
    private val colors: LateColors,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        TopBar(
            onBack,
            actions = {
                if (all.isNotEmpty()) {
                    // Tapping only sets confirmClear to true. The entries in all are left
                    // untouched here, so the clearing has to be done by whatever reads that flag.
                    BarIconButton(Icons.Filled.Delete, "Effacer l'historique", colors.muted) {
                        // Asks for confirmation before clearing the history
                        confirmClear.value = true
                    }
                }
            },
        )
    }
}
