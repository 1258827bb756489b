/*
 * Wraps a call to addExtra in a no-argument function object that holds the catalog entry and the
 * three Compose states, so a click handler can pass them all on later.
 */
package com.bralalix.latenotif.ui

import com.bralalix.latenotif.catalog.CatalogEntry

/** Adds the word typed for [entry] to its extra words. */
internal class AddExtraAction(
    private val entry: CatalogEntry,
    private val newWord: androidx.compose.runtime.MutableState<String>,
    private val extras: androidx.compose.runtime.MutableState<ArrayList<String>>,
    private val selected: androidx.compose.runtime.MutableState<ArrayList<String>>
) : Function0<Unit> {
    override fun invoke() {
        // Passes the stored state holders themselves, not their values, so addExtra sees their
        // contents at tap time.
        addExtra(entry, newWord, extras, selected)
    }
}
