/*
 * Keeps the notification history in a StateFlow that mirrors a JSON file in app storage, with one
 * shared instance per process. Loading and every mutation run on IO coroutines under one lock, one
 * at a time in the order they were asked for, so they never overlap. Each mutation starts from the in-memory value, or from the file if nothing
 * has loaded yet. It then publishes the result and writes it to disk through a temporary file.
 * findLatest takes the same lock synchronously on the caller's thread.
 */
package com.bralalix.latenotif.history

import android.content.Context
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * A single source of truth for the notification history.
 *
 * Design:
 *  - An in-memory [StateFlow] is the single source — both the UI and [record] read/write only to it.
 *  - Updates and disk writes happen asynchronously (atomic tmp+rename), one writer at a time under a lock —
 *    the file can't diverge from memory.
 *  - Reads ([findLatest]) are synchronous: loading starts on construction, and if memory is still empty
 *    the file is read on the calling thread.
 */
class HistoryRepository private constructor(context: Context) {

    private val file = File(context.filesDir, FILE_NAME)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later changes still
     * run. A parallelism of one runs the changes in the order they were launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val lock = Any()

    private val _data = MutableStateFlow<HistoryData?>(null)

    /** Null until the history has been loaded from disk (loading starts in init). */
    val data: StateFlow<HistoryData?> = _data.asStateFlow()

    /**
     * The null check stops this load from overwriting data that a change or findLatest already set
     * while holding the lock first.
     */
    init { scope.launch { synchronized(lock) { if (_data.value == null) _data.value = read() } } }

    /**
     * A missing file yields an empty HistoryData, and so does content that cannot be read or
     * decoded.
     */
    private fun read(): HistoryData = runCatching {
        if (file.exists()) json.decodeFromString<HistoryData>(file.readText()) else HistoryData()
    }.getOrDefault(HistoryData())

    /** Applies an update asynchronously: a memory change followed by serialization to disk. */
    private fun change(transform: (HistoryData) -> HistoryData) {
        scope.launch {
            synchronized(lock) {
                // Falling back to read() means an update that runs before the initial load builds
                // on the stored history rather than on an empty default.
                val updated = transform(_data.value ?: read())
                _data.value = updated
                runCatching {
                    // The file is written under a sibling temp name and renamed over history.json,
                    // so it is replaced whole rather than partially overwritten.
                    val tmp = File(file.parentFile, "$FILE_NAME.tmp")
                    tmp.writeText(json.encodeToString(updated))
                    tmp.renameTo(file)
                }
            }
        }
    }

    /**
     * Uses the device's time zone at the moment of recording.
     */
    fun record(entry: HistoryEntry, keep: Boolean) =
        change { HistoryLog.add(it, entry, ZoneId.systemDefault(), keep) }

    fun remove(entry: HistoryEntry) =
        change { HistoryLog.remove(it, entry.key, entry.time) }

    fun clearEntries() = change { HistoryLog.clearEntries(it) }

    fun resetStats() = change { HistoryLog.resetStats(it) }

    /** Synchronously the last entry for a key; reads the file only if memory is not loaded yet. */
    fun findLatest(key: String): HistoryEntry? = synchronized(lock) {
        // Storing the read result in the flow lets later calls and UI observers reuse it without
        // touching the file again.
        val current = _data.value ?: read().also { _data.value = it }
        HistoryLog.findLatest(current, key)
    }

    companion object {
        private const val FILE_NAME = "history.json"

        @Volatile private var instance: HistoryRepository? = null

        /**
         * Double-checked creation. The volatile field makes a published instance visible to all
         * threads, and the inner check stops two threads from both constructing one. The
         * application context is kept so no Activity is retained.
         */
        fun get(context: Context): HistoryRepository =
            instance ?: synchronized(this) {
                instance ?: HistoryRepository(context.applicationContext).also { instance = it }
            }
    }
}
