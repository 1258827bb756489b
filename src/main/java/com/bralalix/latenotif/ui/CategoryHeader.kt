/*
 * Labels a group of hits with the first hit's category name and the group size as a trailing
 * count; an empty group makes first() throw.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bralalix.latenotif.catalog.CatalogHit

@Composable
internal fun LazyItemScope.CategoryHeader(group: List<CatalogHit>) {
    SectionLabel(text = group.first().category.name, count = group.size.toString())
}
