package com.bralalix.latenotif.ui

import com.bralalix.latenotif.AppDriver
import com.bralalix.latenotif.catalog.CatalogEntry
import com.bralalix.latenotif.catalog.CatalogStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class CatalogEntryScreenTest {

    /** From home, searches the catalog for [entry] (its name less a letter, so the field never matches it) and opens it. */
    private fun AppDriver.openEntry(entry: CatalogEntry) {
        click("Ajouter un sujet")
        awayFromHome()
        type(entry.name.dropLast(1), into = "Rechercher dans le catalogue")
        click(entry.name)
        waitFor { has("Mots à masquer") }
    }

    @Test
    fun uncheckedAndOwnWordsAreSavedIntoANewTopicThenIntoTheSameOne() = AppDriver.launch().use { d ->
        val linked = topics().mapNotNull { it.catalogId }.toSet()
        val hits = CatalogStore.load(RuntimeEnvironment.getApplication()).search("")
        val labels = listOf("Mots à masquer", "Tes mots", "Ajouter un mot", "Créer le sujet", "Compléter", "Tous", "Aucun", "déjà dans tes sujets")
        // An entry no topic comes from, whose name no other entry's holds, with a keyword that no
        // other text of its screen contains.
        val (entry, word) = hits.asSequence()
            .filter { h -> h.entry.id !in linked && h.entry.keywords.size >= 2 && h.entry.name.length >= 4 }
            .filter { h -> hits.count { it.entry.name.contains(h.entry.name) } == 1 }
            .mapNotNull { h ->
                val others = h.entry.allWords + h.entry.name + h.category.name + labels
                h.entry.keywords.firstOrNull { w -> others.count { it.contains(w) } == 1 }?.let { h.entry to it }
            }.first()

        d.openEntry(entry)
        d.click(word)
        d.type("monmot", into = "Ajouter un mot")
        d.clickDescription("Ajouter le mot")
        d.click("Créer le sujet")
        val first = entry.keywords - word + "monmot"
        d.waitFor { topics().singleOrNull { it.catalogId == entry.id }?.keywords == first }
        val id = topics().single { it.catalogId == entry.id }.id

        // Second pass: the topic's words start checked; checking the word again completes the same topic.
        d.waitFor { d.has("Ajouter un sujet") }
        d.openEntry(entry)
        d.click(word)
        d.click("Compléter")
        d.waitFor { topics().singleOrNull { it.catalogId == entry.id }?.keywords == first + word }
        assertEquals(id, topics().single { it.catalogId == entry.id }.id)
    }
}
