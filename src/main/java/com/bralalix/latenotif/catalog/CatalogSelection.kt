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
 * Logika wyboru tematu z katalogu — jadro czyste, z jawnym wejsciem i
 * wyjsciem, bez stanu Compose i bez Androida.
 *
 * A) Otwarcie wpisu znajduje pasujacy temat; hasla, ktore juz w nim sa,
 * startuja zaznaczone, brakujace sugestie nie. B) Zapis zmienia tylko
 * sugestie katalogu zgodnie z wyborem z ekranu; pozostale hasla tematu
 * zachowuja pisownie i pozycje.
 */
object CatalogSelection {

    /**
     * Najpierw temat powiazany przez catalogId, potem niepowiazany temat
     * o tej samej znormalizowanej nazwie.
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
     * Hasla z [existing] zostaja w kolejnosci i pisowni, poza sugestiami
     * katalogu, ktorych nie wybrano; potem dopisywane sa przyciete hasla z
     * [selected]. Puste hasla i duplikaty po normalizacji odpadaja.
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
