/*
 * Reads every JSON category file from the catalog assets folder and builds a single CatalogSearch.
 * The result is cached for the process with double-checked locking, so concurrent first calls
 * build it only once.
 */
package com.bralalix.latenotif.catalog

import android.content.Context

import kotlinx.serialization.json.Json

/**
 * Charge le catalogue depuis les assets UNE FOIS par processus — simple lecture de fichiers.
 *
 * Un fichier invalide est ignoré et ne gâche pas toute la liste.
 */
object CatalogStore {

    private const val DIR = "catalog"
    /**
     * Unknown JSON keys are ignored, so extra fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var cached: CatalogSearch? = null

    fun load(context: Context): CatalogSearch {
        // Fast path without locking; the volatile field makes a finished index visible to other
        // threads.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock, because another thread may have built the index while
            // this one waited.
            cached?.let { return it }
            val search = CatalogSearch(read(context))
            cached = search
            return search
        }
    }

    private fun read(context: Context): List<CatalogCategory> {
        val assets = context.assets
        // A missing listing yields no files, and files without the .json extension are ignored.
        val files = assets.list(DIR).orEmpty().filter { it.endsWith(".json") }
        return files.mapNotNull { file ->
            runCatching {
                val text = assets.open("$DIR/$file").bufferedReader().use { it.readText() }
                json.decodeFromString<CatalogCategory>(text)
            }.getOrNull()
        }
    }
}
