/*
 * Wraps one hit as a no-argument callback that opens its entry by id through onOpenEntry.
 */
package com.bralalix.latenotif.ui

import com.bralalix.latenotif.catalog.CatalogHit

internal class HitOpenAction(
    private val onOpenEntry: (String) -> Unit,
    private val hit: CatalogHit,
) : () -> Unit {
    override fun invoke() {
        onOpenEntry(hit.entry.id)
    }
}
