package com.bralalix.latenotif.catalog

import kotlinx.serialization.Serializable

/**
 * Une rubrique du catalogue.
 */
@Serializable
data class CatalogCategory(
    val id: String,                      // identifiant de la rubrique
    val name: String,                    // nom affiché
    val order: Int = 0,                  // ordre d'affichage
    val entries: List<CatalogEntry> = emptyList(),
)
