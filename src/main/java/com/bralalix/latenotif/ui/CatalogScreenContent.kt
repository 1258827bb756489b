/*
 * Adds the catalog screen's rows to a lazy list: a sticky header holding the search field and a
 * status line, then a "Tout" pill and one pill per category. The query and the chosen category
 * live in MutableState owned by the caller, so typing or tapping a pill writes straight into that
 * state and the caller recomposes.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bralalix.latenotif.catalog.CatalogCategory
import com.bralalix.latenotif.catalog.CatalogEntry
import com.bralalix.latenotif.catalog.CatalogSearch

@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.catalogScreenContent(
    catalog: CatalogSearch?,
    loading: Boolean,
    categories: List<CatalogCategory>,
    visible: List<CatalogEntry>,
    onSelect: (CatalogEntry) -> Unit,
    colors: LateColors,
    query: MutableState<String>,
    onClose: () -> Unit,
    focusManager: FocusManager,
    categoryId: MutableState<String?>,
    onEntryAction: (CatalogEntry) -> Unit,
) {
    // Stays pinned while the list scrolls; the ground background keeps rows from showing through
    // beneath it.
    stickyHeader {
        Column(
            Modifier.fillMaxWidth().background(colors.ground).padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The query is written on every change, so the search action only clears focus to
            // dismiss the keyboard.
            SearchField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = "Série, film, sport, équipe, personnage…",
                onBack = onClose,
                onSearch = { focusManager.clearFocus() },
            )
            // A null catalog means it is still loading; once present, a size of 250 reads "250
            // sujets…".
            Text(
                text = if (catalog == null) {
                    "Chargement du catalogue…"
                } else {
                    "${catalog.size} sujets prêts à l'emploi, avec leurs mots-clés"
                },
                color = colors.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 20.dp, top = 8.dp),
            )
        }
    }
    item {
        // A null category means no filter, so "Tout" is selected exactly when nothing else is.
        CategoryPill("Tout", selected = categoryId.value == null) { categoryId.value = null }
    }
    // Ids are the item keys, so they must be unique because duplicate keys make the lazy list
    // throw.
    items(
        categories,
        key = { it.id },
    ) {
        // Tapping the already selected pill sets the same id again, so it stays selected and never
        // toggles back to "Tout".
        CategoryPill(it.name, selected = categoryId.value == it.id) {
            categoryId.value = it.id
        }
    }
}
