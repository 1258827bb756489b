/*
 * Builds a flow-row body that draws one chip per word and marks the ones found in selected,
 * leaving the tap's effect to the caller's onToggle.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** One selectable chip per word; tapping a chip passes its word to [onToggle]. */
internal fun WordChipList(
    words: List<String>,
    selected: List<String>,
    onToggle: (String) -> Unit
): @Composable FlowRowScope.() -> Unit = {
    for (word in words) {
        // Matching is by equality, so repeated words each get a chip, all marked alike.
        SelectChip(word, selected.contains(word), { onToggle(word) })
    }
}
