/*
 * Compiles the active topics once into normalized keyword patterns padded with a space on each
 * side, then checks each notification text against them in topic order. Topics left with no usable
 * keyword are dropped, so isEmpty reports when matching can never succeed.
 */
package com.bralalix.latenotif.match

import com.bralalix.latenotif.data.Topic

/**
 * Topics pre-processed ONCE into normalized keyword lists for fast per-
 * notification matching. Hyphens/punctuation are treated as spaces (so
 * "o-like" matches from "O‑Like", "#o-like", and "o like") and accents are
 * stripped (so "descuento" matches "Descuentó").
 */
class CompiledTopics(
    topics: List<Topic>,
    isActive: (Topic) -> Boolean = { it.enabled }
) {
    private val entries: List<Pair<Topic, List<String>>> = topics
        .filter(isActive)
        .map { topic ->
            val patterns = topic.keywords
                .map { TextNormalizer.normalize(it) }
                .filter { it.isNotEmpty() }
                .map { " $it " }
            topic to patterns
        }
        .filter { it.second.isNotEmpty() }

    fun isEmpty(): Boolean = entries.isEmpty()

    fun findMatch(text: String): Topic? {
        if (entries.isEmpty()) return null
        // Spaces around both text and pattern give a whole-word test: "sale" matches "Big sale!"
        // but not "wholesale". The first topic in list order with any matching keyword wins.
        val haystack = " " + TextNormalizer.normalize(text) + " "
        return entries.firstOrNull { (_, patterns) ->
            patterns.any { haystack.contains(it) }
        }?.first
    }
}
