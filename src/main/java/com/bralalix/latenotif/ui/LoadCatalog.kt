/*
 * Fills a produceState value with the catalog search index, read on the IO dispatcher.
 */
package com.bralalix.latenotif.ui

import androidx.compose.runtime.ProduceStateScope
import com.bralalix.latenotif.catalog.CatalogSearch
import com.bralalix.latenotif.catalog.CatalogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge l'index du catalogue hors du fil principal.
 */
internal suspend fun ProduceStateScope<CatalogSearch?>.loadCatalog(activity: MainActivity) {
    // Until this assignment, the state keeps whatever initial value produceState was given.
    value = withContext(Dispatchers.IO) { CatalogStore.load(activity.applicationContext) }
}
