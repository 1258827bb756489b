/*
 * Checks that matching ignores case, accents and punctuation, takes whole words only, skips
 * disabled topics unless told otherwise, and ignores keywords that normalize to nothing.
 */
package com.bralalix.latenotif.match

import com.bralalix.latenotif.data.Topic
import org.junit.Assert.assertEquals
import org.junit.Test

class MatchingTest {

    @Test
    fun keywordsMatchWholeWordsWhateverAccentsCaseAndPunctuation() {
        assertEquals("o like descuento 2", TextNormalizer.normalize("  O‑Like #Descuentó! 2 "))
        val moto = Topic("m", "MotoGP", enabled = true, keywords = listOf("Márquez", "o-like"))
        val f1 = Topic("f", "F1", enabled = false, keywords = listOf("Verstappen"))
        val shop = Topic("s", "Soldes", enabled = true, keywords = listOf("sale", "marquez"))
        val compiled = CompiledTopics(listOf(f1, moto, shop))
        // F1 is disabled, "wholesale" holds no whole word "sale", and MotoGP takes "MARQUEZ" as it
        // comes before Soldes.
        assertEquals(listOf("m", null, null, "s", "m"),
            listOf("Victoire de MARQUEZ", "Verstappen gagne", "wholesale", "Big sale!", "#o-like").map { compiled.findMatch(it)?.id })
        // The matched keywords come back as the topic spells them.
        assertEquals(listOf("Márquez", "o-like"), KeywordMatcher.matchingKeywords("Marquez fait #o-like!", moto))
        // The trailing lambda returns true for any topic, which lets the disabled F1 match.
        assertEquals("f", CompiledTopics(listOf(f1)) { true }.findMatch("Verstappen")?.id)
        assertEquals(listOf(true, false), listOf(
            CompiledTopics(listOf(f1, Topic("e", "Vide", enabled = true, keywords = listOf(" ", "!!")))).isEmpty(),
            compiled.isEmpty()))
        assertEquals(listOf(true, false), listOf(KeywordMatcher.containsKeyword("Descuentó", "descuento"), KeywordMatcher.containsKeyword("", "!")))
    }
}
