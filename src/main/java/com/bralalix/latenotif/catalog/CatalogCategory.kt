package com.bralalix.latenotif.catalog

import kotlinx.serialization.Serializable

/**
 * Один раздел справочника.
 */
@Serializable
data class CatalogCategory(
    val id: String,                      // идентификатор раздела
    val name: String,                    // отображаемое название
    val order: Int = 0,                  // порядок отображения
    val entries: List<CatalogEntry> = emptyList(),
)
