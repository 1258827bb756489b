/*
 * Offers to create an empty subject named after the current search text with surrounding
 * whitespace trimmed, shown through CreateEmptyCard below 16dp of top padding. The subtitle adds
 * that the item is not in the catalog only when there are no hits.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bralalix.latenotif.catalog.CatalogHit

@Composable
internal fun LazyItemScope.EmptyHitsCard(
    hits: List<CatalogHit>,
    onCreateEmpty: (String) -> Unit,
    query: MutableState<String>,
) {
    Column(
        Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CreateEmptyCard(
            title = "Cr\u00E9er \u00AB ${query.value.trim()} \u00BB",
            detail = if (hits.isEmpty()) "Pas dans le catalogue : sujet vide, mots-cl\u00E9s \u00E0 saisir" else "Sujet vide, mots-cl\u00E9s \u00E0 saisir",
            onClick = { onCreateEmpty(query.value.trim()) },
        )
    }
}
