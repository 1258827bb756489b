/*
 * Wraps a call to addExtra in a no-argument function object that holds the catalog entry and the
 * three Compose states, so a click handler can pass them all on later.
 */
package com.bralalix.latenotif.ui

import androidx.compose.runtime.MutableState
import com.bralalix.latenotif.catalog.CatalogEntry

/** Adds the word typed for [entry] to its extra words. */
internal class AddExtraAction(
    private val entry: CatalogEntry,
    private val newWord: MutableState<String>,
    private val extras: MutableState<ArrayList<String>>,
    private val selected: MutableState<ArrayList<String>>
) : () -> Unit {
    override fun invoke() {
        // Passes the stored state holders themselves, not their values, so addExtra sees their
        // contents at tap time.
        addExtra(entry, newWord, extras, selected)
    }
}
