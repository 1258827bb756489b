/*
 * Gives one-off keyword checks on notification text, using the same normalization and space-padded
 * whole-word test as CompiledTopics; findMatch builds a fresh CompiledTopics on every call.
 */
package com.bralalix.latenotif.match

import com.bralalix.latenotif.data.Topic

/**
 * Matches a notification's text against the user's topics.
 *
 * Matching is "contains keyword" after light normalization (lowercase + accent-
 * insensitive). Callers evaluating many notifications should pre-build a
 * [CompiledTopics] and reuse it.
 */
object KeywordMatcher {

    fun containsKeyword(text: String, keyword: String): Boolean {
        val pattern = TextNormalizer.normalize(keyword)
        // An empty pattern padded with spaces would match an empty or all-punctuation text, so it
        // never counts.
        if (pattern.isEmpty()) return false
        return (" " + TextNormalizer.normalize(text) + " ").contains(" $pattern ")
    }

    /** Returns the first enabled [Topic] whose keywords match the [text], or null. */
    fun findMatch(text: String, topics: List<Topic>): Topic? =
        CompiledTopics(topics).findMatch(text)

    fun matchingKeywords(text: String, topic: Topic): List<String> {
        val haystack = " " + TextNormalizer.normalize(text) + " "
        // Returns the keywords exactly as stored, in the topic's order; for example "O-Like"
        // matches the text "#o-like!".
        return topic.keywords.filter { kw ->
            val p = TextNormalizer.normalize(kw)
            p.isNotEmpty() && haystack.contains(" $p ")
        }
    }
}
