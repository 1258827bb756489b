/*
 * Pure functions for linking a catalog entry to a user topic and reconciling keywords, with all
 * comparisons made on normalized text. findExisting picks the topic. initialSelection decides
 * which catalog words start checked on screen. merge turns the screen's choice back into the
 * topic's keyword list.
 */
package com.bralalix.latenotif.catalog

import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.match.TextNormalizer

/**
 * Logique du choix d'un sujet depuis le catalogue — cœur pur, entrées et
 * sorties explicites, sans état Compose et sans Android.
 *
 * A) Ouvrir une fiche retrouve le sujet correspondant ; les mots qu'il a déjà
 * partent cochés, les suggestions manquantes non. B) L'enregistrement ne change
 * que les suggestions du catalogue, selon le choix fait à l'écran ; les autres
 * mots du sujet gardent leur orthographe et leur position.
 */
object CatalogSelection {

    /**
     * D'abord le sujet relié par catalogId, puis un sujet non relié
     * portant le même nom normalisé.
     */
    fun findExisting(topics: List<Topic>, entry: CatalogEntry): Topic? = topics.firstOrNull {
        // A catalogId link anywhere in the list wins over a name match that comes earlier.
        it.catalogId == entry.id
    } ?: topics.firstOrNull {
        it.catalogId == null && TextNormalizer.normalize(it.name) == TextNormalizer.normalize(entry.name)
    }

    /**
     * A new topic starts with entry.keywords only; an existing one checks the catalog words it
     * already holds, using the catalog's spelling.
     */
    fun initialSelection(entry: CatalogEntry, existing: Topic?): List<String> =
        if (existing == null) entry.keywords
        else {
            val active = existing.keywords.map(TextNormalizer::normalize).toSet()
            entry.allWords.filter { TextNormalizer.normalize(it) in active }
        }

    /**
     * Les mots de [existing] restent dans leur ordre et leur orthographe, sauf les
     * suggestions du catalogue non choisies ; viennent ensuite les mots de
     * [selected], rognés. Les mots vides et les doublons après normalisation sont écartés.
     */
    fun merge(existing: List<String>, entry: CatalogEntry, selected: List<String>): List<String> {
        // Existing keywords outside this set are user keywords and are always kept.
        val suggested = entry.allWords.map(TextNormalizer::normalize).toSet()
        val chosen = selected.map(TextNormalizer::normalize).toSet()
        val seen = mutableSetOf<String>()
        val kept = existing.filter {
            val key = TextNormalizer.normalize(it)
            // seen.add returns false for a repeat, so only the first spelling survives; for
            // example existing ["a", "a", "b"], with "b" suggested but not chosen, keeps ["a"].
            key.isNotEmpty() && (key !in suggested || key in chosen) && seen.add(key)
        }
        // Selected words already kept from existing are skipped, so they keep their old position
        // and spelling.
        val picked = selected.map { it.trim() }.filter {
            val key = TextNormalizer.normalize(it)
            key.isNotEmpty() && seen.add(key)
        }
        return kept + picked
    }
}
