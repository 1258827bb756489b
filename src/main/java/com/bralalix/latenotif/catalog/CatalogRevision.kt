/*
 * Holds two catalog revision numbers: the current one and the baseline.
 */
package com.bralalix.latenotif.catalog

object CatalogRevision {
    const val CURRENT = 7

    /** Baseline catalog revision. */
    const val INITIAL = 6
}
