/*
 * Writes a backup of the app state to a document the user picked, off the main thread, then shows
 * one snackbar message that reports success or failure. perform is the only entry point and drives
 * writeBackup.
 */
package com.bralalix.latenotif.ui

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.transfer.TopicTransfer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportBackupJob(
    private val activity: MainActivity,
    private val uri: Uri,
    private val state: AppState,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    suspend fun perform() {
        // The write runs on the IO dispatcher, and perform resumes in the caller's context before
        // it shows the message.
        val ok = withContext(Dispatchers.IO) { writeBackup() }
        message(
            scope,
            snackbar,
            if (ok) "Sauvegarde enregistrée" else "Impossible d'écrire le fichier",
        )
    }

    // Any failure, including a missing output stream, counts as an unsuccessful write
    private fun writeBackup(): Boolean = runCatching {
        // Mode "wt" truncates existing content, so a shorter backup leaves no stale bytes from an
        // older file, and use closes the writer even if writing throws.
        activity.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
            it.write(TopicTransfer.exportBackup(state, System.currentTimeMillis()))
        } ?: error("output stream unavailable")
    }.isSuccess
}
