/*
 * Gives every Context the app's preferences DataStore, a file in the app's files dir. DataStore
 * refuses two live instances on one file, and the repository asks for it on every edit, so one
 * instance per file is kept for the life of the process, keyed by the file's absolute path.
 */
package com.bralalix.latenotif.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/** Instances already opened, by absolute file path. */
private val stores = HashMap<String, DataStore<Preferences>>()

/** The preferences DataStore holding the app state (one instance per process and file). */
val Context.dataStore: DataStore<Preferences>
    get() {
        val file = File(filesDir, "datastore/latenotif.preferences_pb")
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
        }
    }
