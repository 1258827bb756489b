package com.bralalix.latenotif.catalog

import com.bralalix.latenotif.data.Topic
import org.junit.Assert.assertEquals
import org.junit.Test

class CatalogTest {
    private val got = CatalogEntry("got", "Game of Thrones", aliases = listOf("GoT"), keywords = listOf("Daenerys", "Jon Snow"),
        more = listOf("Westeros", "Dragon"), added = mapOf("10" to listOf("Arya"), "7" to listOf("Drogon", "jon-snow"), "6" to listOf("Ned")))
    private val hotd = CatalogEntry("hotd", "House of the Dragon", keywords = listOf("Rhaenyra"))
    private val f1 = CatalogEntry("f1", "Formule 1", aliases = listOf("F1"), keywords = listOf("Verstappen"))
    private val search = CatalogSearch(listOf(
        CatalogCategory("sport", "Sport", order = 1, entries = listOf(f1)),
        CatalogCategory("series", "Séries", order = 0, entries = listOf(got, hotd))))

    private fun hits(query: String, category: String? = null) = search.search(query, category).map { it.entry.id to it.via }

    @Test
    fun searchRanksNameThenAliasThenWordThenCategory() {
        assertEquals(listOf("got" to null, "hotd" to null, "f1" to null), hits(""))
        assertEquals(listOf("f1" to null), hits("", "sport"))
        assertEquals(listOf("hotd" to null, "got" to "Dragon"), hits("dragon"))
        assertEquals(listOf("got" to "GoT"), hits("got"))
        assertEquals(listOf("got" to "Jon Snow"), hits("SNOW"))
        assertEquals(listOf("got" to null, "hotd" to null), hits("séri"))
        // Two letters only match from a word start.
        assertEquals(emptyList<Any>(), hits("ow"))
        assertEquals("hotd", search.findEntry("hotd")?.entry?.id)
    }

    @Test
    fun selectionFindsTheTopicAndMergeKeepsTheUsersWords() {
        val byName = Topic("a", "game of thrones")
        val linked = Topic("b", "Mes dragons", catalogId = "got", keywords = listOf("westeros", "perso"))
        assertEquals(linked, CatalogSelection.findExisting(listOf(byName, linked), got))
        assertEquals(byName, CatalogSelection.findExisting(listOf(byName), got))
        assertEquals(listOf("Daenerys", "Jon Snow"), CatalogSelection.initialSelection(got, null))
        assertEquals(listOf("Westeros"), CatalogSelection.initialSelection(got, linked))
        assertEquals(listOf("perso", "Jon Snow", "Dragon"),
            CatalogSelection.merge(listOf("Daenerys", "perso", "westeros", "", "Jon Snow", "jon snow"), got, listOf("Jon Snow", " Dragon ", "jon snow")))
    }

    @Test
    fun suggestionsOfferOnlyNewerRevisionsAndNewWords() {
        val topic = Topic("b", "GoT", catalogId = "got", keywords = listOf("Jon Snow"))
        assertEquals(listOf("Drogon", "Arya"), CatalogSuggestions.newWords(topic, got))
        assertEquals(listOf("Arya"), CatalogSuggestions.newWords(topic.copy(catalogRevision = 7), got))
        assertEquals(emptyList<String>(), CatalogSuggestions.newWords(topic, hotd))
        assertEquals(mapOf("b" to listOf("Drogon", "Arya")),
            CatalogSuggestions.all(listOf(topic, Topic("c", "Sans lien"), topic.copy(id = "d", catalogRevision = 10))) { got.takeIf { e -> e.id == it } })
    }
}
