package com.bralalix.latenotif.catalog

/** A catalog entry matched in a category. */
data class CatalogHit(
    val category: CatalogCategory,
    val entry: CatalogEntry,
    /** What the entry was matched through, or null. */
    val via: String? = null,
)
