/*
 * Renders one lazy-list item with a row for every Tool, spaced by groupGap; clicking a row reports
 * that tool through onTool.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ToolsItem(
    onTool: (Tool) -> Unit,
    historyCount: Int,
    maskedTotal: Int,
    c: LateColors,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(groupGap),
    ) {
        // Rows follow Tool.entries declaration order, so a new entry shows up here with no change
        // to this code.
        Tool.entries.forEachIndexed { i, tool ->
            GroupRow(i, Tool.entries.size, onClick = { onTool(tool) }) {
                ToolRowContent(tool, historyCount, maskedTotal, c)
            }
        }
    }
}
