/*
 * Builds a flow-row body from the current extras list, drawing one chip per word and marking it
 * checked when selected also holds that word.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** One selectable chip per extra word; tapping a chip toggles it in [selected]. */
internal fun ExtrasChipRow(
    extras: androidx.compose.runtime.MutableState<ArrayList<String>>,
    selected: androidx.compose.runtime.MutableState<ArrayList<String>>
): @Composable FlowRowScope.() -> Unit = {
    for (word: String in extras.value) {
        // Matching is by string equality, so a word listed twice among the extras shows two chips
        // with the same checked state.
        val sel: Boolean = selected.value.contains(word)
        val selected2: androidx.compose.runtime.MutableState<ArrayList<String>> = selected
        // The lambda runs toggle only when tapped, with this iteration's word captured.
        SelectChip(word, sel, { toggle(selected2, word) })
    }
}
