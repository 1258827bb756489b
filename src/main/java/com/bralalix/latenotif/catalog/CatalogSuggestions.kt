/*
 * Works out which catalog words a topic has not yet been offered. newWords filters one entry by
 * revision and by the topic's current keywords. all runs it over every linked topic through a
 * caller-supplied lookup and keeps only topics with results.
 */
package com.bralalix.latenotif.catalog

import com.bralalix.latenotif.data.Topic
import com.bralalix.latenotif.match.TextNormalizer

/**
 * Les *nouveaux* mots signalés par le catalogue : on ne propose
 * jamais les mots déjà dans la liste, ni ceux d'une mise à jour que
 * l'utilisateur a déjà vue (revision <= catalogRevision).
 */
object CatalogSuggestions {

    /**
     * Nouveaux mots proposables d'un sujet, par révision croissante,
     * dédupliqués, sans ceux déjà au sujet.
     */
    fun newWords(topic: Topic, entry: CatalogEntry?): List<String> {
        // An entry whose id differs from the topic's catalogId gives no suggestions.
        if (entry == null || topic.catalogId != entry.id) return emptyList()
        // This set also deduplicates: add returns false for a word already present, so the filter
        // below drops both existing keywords and repeats across revisions.
        val existing = topic.keywords.mapTo(mutableSetOf()) { TextNormalizer.normalize(it) }
        // Keys are compared as integers, so "10" sorts after "2"; a non-numeric key counts as
        // revision 0.
        return entry.added.toSortedMap(compareBy { it.toIntOrNull() ?: 0 })
            .filterKeys { (it.toIntOrNull() ?: 0) > topic.catalogRevision }
            .values.flatten()
            .filter { existing.add(TextNormalizer.normalize(it)) }
    }

    /** topicId -> nouveaux mots, pour tous les sujets reliés avec des nouveautés. */
    fun all(topics: List<Topic>, find: (String) -> CatalogEntry?): Map<String, List<String>> =
        topics.mapNotNull { t ->
            val entry = t.catalogId?.let(find) ?: return@mapNotNull null
            // A topic with no new words is left out of the map.
            val words = newWords(t, entry).ifEmpty { return@mapNotNull null }
            t.id to words
        }.toMap()
}
