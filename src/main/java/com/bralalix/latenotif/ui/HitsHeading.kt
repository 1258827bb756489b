/*
 * Shows the heading above search results, using the no-results wording when the hit list is empty.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bralalix.latenotif.catalog.CatalogHit

@Composable
internal fun LazyItemScope.HitsHeading(hits: List<CatalogHit>) {
    SectionLabel(if (hits.isEmpty()) "Aucun r\u00E9sultat" else "R\u00E9sultats")
}
