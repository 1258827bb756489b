/*
 * Bounded in-memory map from notification key to masked entry; both methods lock on the object, so
 * posts and reveals see one consistent map.
 */
package com.bralalix.latenotif.notif

/** Holds original notifications between a Masked post and a Reveal tap (in-memory only). */
object MaskedStore {
    private const val MAX_ENTRIES = 100
    // Insertion-ordered LinkedHashMap; eldest entries evicted when the cap is exceeded.
    private val entries = LinkedHashMap<String, MaskedEntry>()

    @Synchronized
    fun put(key: String, entry: MaskedEntry) {
        // Removing first moves a re-put key to the newest position, so it is evicted last.
        entries.remove(key)
        entries[key] = entry
        while (entries.size > MAX_ENTRIES) {
            entries.remove(entries.keys.first())
        }
    }

    @Synchronized
    fun get(key: String): MaskedEntry? = entries[key]
}
