/*
 * Builds a flow-row body from the current extras list, drawing one chip per word and marking it
 * checked when selected also holds that word.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** One selectable chip per extra word; tapping a chip toggles it in [selected]. */
internal fun ExtrasChipRow(
    extras: MutableState<ArrayList<String>>,
    selected: MutableState<ArrayList<String>>
): @Composable FlowRowScope.() -> Unit = {
    for (word in extras.value) {
        // Matching is by string equality, so a word listed twice among the extras shows two chips
        // with the same checked state.
        // The lambda runs toggle only when tapped, with this iteration's word captured.
        SelectChip(word, selected.value.contains(word), { toggle(selected, word) })
    }
}
