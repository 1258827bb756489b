/*
 * Serializable catalog record giving an entry's id, name, aliases and word lists, with words added
 * in later revisions kept apart.
 */
package com.bralalix.latenotif.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogEntry(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val more: List<String> = emptyList(),
    /** Additional words, keyed by catalog revision. */
    val added: Map<String, List<String>> = emptyMap(),
) {
    /**
     * Keywords come first, then more; aliases and added are left out.
     */
    val allWords: List<String> get() = keywords + more
}
