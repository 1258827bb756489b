/*
 * Fills one row of the tools list inside a RowScope with an icon tile, a title, a subtitle and a
 * trailing arrow. History and stats rows build their subtitle from the counts passed in, with
 * singular and empty wording. Every other tool uses its fixed subtitle.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Une rangée de la liste des outils : pastille, titre, sous-titre et flèche. */
@Composable
internal fun RowScope.ToolRowContent(
    tool: Tool,
    historyCount: Int,
    maskedTotal: Int,
    colors: LateColors,
) {
    IconTile(tool.icon)
    val sub = when (tool) {
        // For example, historyCount 5 gives "5 notifications à relire", and 0 gives a sentence
        // with no number.
        Tool.HISTORY -> when (historyCount) {
            0 -> "Aucune notification masquée gardée"
            1 -> "1 notification à relire"
            else -> "$historyCount notifications à relire"
        }
        // maskedTotal follows the same three cases, so 1 reads "1 notification masquée".
        Tool.STATS -> when (maskedTotal) {
            0 -> "Rien de masqué pour l'instant"
            1 -> "1 notification masquée"
            else -> "$maskedTotal notifications masquées"
        }
        else -> tool.subtitle
    }
    // weight(1f) lets the texts take the remaining width, which keeps the arrow pinned at the
    // row end.
    RowTexts(tool.title, sub, Modifier.weight(1f))
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.muted)
}
