/*
 * Builds an in-memory search index over catalog categories and ranks entries against a free-text
 * query. The constructor sorts categories by their order and flattens every entry into an index
 * record whose name, aliases, words and category name are normalized once, up front. A search call
 * narrows the index by category, normalizes the query, and scores each record. Scoring tries the
 * name first, then aliases, then words, then the category name, each graded by textScore. Results
 * are sorted by score and then by catalog position, and each hit is copied with the original
 * spelling of the alias or word that matched.
 */
package com.bralalix.latenotif.catalog

import com.bralalix.latenotif.match.TextNormalizer

/**
 * Recherche dans le catalogue — cœur pur sur la JVM (sans Android, sans coroutines).
 *
 * Normalise chaque nom / alias / mot UNE FOIS (à la création),
 * puis cherche avec un classement simple et déterministe.
 */
class CatalogSearch(categories: List<CatalogCategory>) {

    /**
     * Aliases and words are kept as normalized-to-original pairs, so matching uses the normalized
     * form while the original spelling can be returned as via.
     */
    private class Indexed(
        val hit: CatalogHit,
        val position: Int,
        val name: String,
        val aliases: List<Pair<String, String>>,
        val words: List<Pair<String, String>>,
        val categoryName: String
    )

    /**
     * Entries are numbered in this sorted order, so equal scores in search come back in category
     * order and then in entry order.
     */
    val categories: List<CatalogCategory> = categories.sortedBy { it.order }

    private val index: List<Indexed>

    init {
        // The position counts across all categories after flattening, not within one category.
        index = this.categories
            .flatMap { category -> category.entries.map { entry -> CatalogHit(category, entry) } }
            .mapIndexed { i, hit ->
                Indexed(
                    hit = hit,
                    position = i,
                    name = TextNormalizer.normalize(hit.entry.name),
                    aliases = hit.entry.aliases.map { TextNormalizer.normalize(it) to it },
                    words = hit.entry.allWords.map { TextNormalizer.normalize(it) to it },
                    categoryName = TextNormalizer.normalize(hit.category.name)
                )
            }
    }

    val size: Int get() = index.size

    /**
     * A linear scan that returns the first entry with that id; on duplicate ids, later ones are
     * never found.
     */
    fun findEntry(id: String): CatalogHit? = index.firstOrNull { it.hit.entry.id == id }?.hit

    /**
     * Renvoie les résultats triés par score décroissant, puis, à égalité, par
     * position dans le catalogue. Une requête vide renvoie toutes les fiches sans classement.
     *
     * [categoryId] limite la recherche à une seule catégorie.
     */
    fun search(query: String, categoryId: String? = null): List<CatalogHit> {
        // An unknown categoryId leaves no items, so the result is empty.
        val items = if (categoryId == null) index else index.filter { it.hit.category.id == categoryId }
        val q = TextNormalizer.normalize(query)
        // A query that normalizes to empty returns every item in catalog order, without setting
        // via.
        if (q.isEmpty()) return items.map { it.hit }

        return items
            .mapNotNull { item ->
                score(item, q)?.let { (score, secondary) -> Triple(item, score, secondary) }
            }
            .sortedWith(
                compareByDescending<Triple<Indexed, Int, String?>> { it.second }
                    .thenBy { it.first.position }
            )
            .map { (item, _, secondary) -> item.hit.copy(via = secondary) }
    }

    /** Le nom l'emporte sur l'alias, l'alias sur le mot, et le mot sur la catégorie. */
    private fun score(item: Indexed, q: String): Pair<Int, String?>? {
        // Any name hit ends scoring, at 400 for exact, 300 for prefix, 200 for word start or 100
        // for fragment.
        textScore(item.name, q).takeIf { it > 0 }?.let { s ->
            return s * 100 to null
        }
        // Among equal best scores, maxByOrNull keeps the first alias; the score is then recomputed
        // for that alias.
        val byAlias = item.aliases.maxByOrNull { textScore(it.first, q) }
        val aliasScore = byAlias?.let { textScore(it.first, q) } ?: 0
        // Alias scores run from 90 to 360, so an exact alias (360) sorts above another entry's
        // name prefix (300).
        if (byAlias != null && aliasScore > 0) return aliasScore * 90 to byAlias.second
        val byWord = item.words.maxByOrNull { textScore(it.first, q) }
        val wordScore = byWord?.let { textScore(it.first, q) } ?: 0
        // Words need at least a word-start match, giving 80 to 160; a fragment inside a word is
        // not enough.
        if (byWord != null && wordScore >= WORD_START) return wordScore * 40 to byWord.second
        // A category-name match gives a flat 10 and no secondary text.
        if (textScore(item.categoryName, q) >= WORD_START) return 10 to null
        return null
    }

    /** Mot entier, préfixe, début de mot, et dès 3 caractères n'importe quel fragment. */
    private fun textScore(text: String, q: String): Int = when {
        // Both arguments are already normalized, so these are plain string comparisons.
        text == q -> EXACT
        text.startsWith(q) -> PREFIX
        " $text".contains(" $q") -> WORD_START
        // Fragments need three characters, so "lon" matches "zielony" but "lo" matches nothing
        // here.
        q.length >= 3 && text.contains(q) -> INSIDE
        else -> 0
    }

    /**
     * The grades are ordered so that the multipliers in score keep name, alias and word tiers
     * comparable.
     */
    private companion object {
        const val EXACT = 4
        const val PREFIX = 3
        const val WORD_START = 2
        const val INSIDE = 1
    }
}
