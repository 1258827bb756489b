/*
 * Renders a horizontally scrolling row of filter chips that choose a catalog category by writing
 * its id into the shared categoryId state, so whatever reads that state sees the new filter on
 * recomposition. A leading chip stands for CATEGORY_ALL, and each chip shows as selected when the
 * state equals its own value.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bralalix.latenotif.catalog.CatalogSearch

/** Valeur de categoryId pour la puce « Tout » : aucun identifiant de catégorie n'est vide. */
internal const val CATEGORY_ALL = ""

@Composable
internal fun LazyItemScope.CategoryChips(
    categoryId: MutableState<String>,
    catalog: CatalogSearch,
) {
    LazyRow(
        Modifier.padding(top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // Selected only while the state holds CATEGORY_ALL; tapping it puts that value back.
            FilterChip(categoryId.value == CATEGORY_ALL, { categoryId.value = CATEGORY_ALL }, label = { Text("Tout") })
        }
        // Each category id is its item key, so ids in catalog.categories must be unique or the
        // LazyRow rejects the duplicate key.
        items(catalog.categories, key = { it.id }) { cat ->
            FilterChip(categoryId.value == cat.id, { categoryId.value = cat.id }, label = { Text(cat.name) })
        }
    }
}
