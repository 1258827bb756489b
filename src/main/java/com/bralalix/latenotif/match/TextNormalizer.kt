/*
 * Maps text to a lowercase, accent-free form whose words are joined by single spaces, with no
 * leading or trailing space.
 */
package com.bralalix.latenotif.match

import java.text.Normalizer

/**
 * Normalizes notification text and keywords for robust matching:
 * - decomposes Unicode and strips diacritics ("Descuentó" -> "descuento"),
 * - lowercases,
 * - converts any run of separators (hyphens, #, @, punctuation) into a single
 *   space, so "o-like", "#o-like" and "O‑Like" all become "o like" — and a
 *   keyword like "o-like" still matches inside a post that writes "#o-like!".
 */
internal object TextNormalizer {

    private val diacritics = "\\p{Mn}+".toRegex()
    private val separators = "[^\\p{L}\\p{N}]+".toRegex()

    fun normalize(text: String): String {
        // NFD splits "ó" into "o" plus a combining mark (\p{Mn}), which the next step removes;
        // separator collapse then keeps only letters and digits.
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
        return decomposed
            .replace(diacritics, "")
            .lowercase()
            .replace(separators, " ")
            .trim()
    }
}
