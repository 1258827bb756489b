/*
 * Renders the fixed heading of the history list. It shows a title in the ink color with the
 * pageTitle style and a muted explanatory paragraph below it; neither reads any state.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HistoryScreenHeaderItem(
    private val colors: LateColors,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The heading is inset 8dp on both sides and 12dp below, with 4dp between the title and
        // the paragraph.
        Column(
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Historique", color = colors.ink, style = pageTitle)
            Text(
                "Les notifications masquées des 30 derniers jours. Le texte reste caché tant que tu n'appuies pas sur « Afficher ».",
                color = colors.muted, fontSize = 15.sp, lineHeight = 21.sp,
            )
        }
    }
}
