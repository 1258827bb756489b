/*
 * Reads a document the user picked, off the main thread, and tries to decode it as a backup. A
 * decoded backup goes into the shared pendingImport state, and any failure shows one
 * snackbar message.
 */
package com.bralalix.latenotif.ui

import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.TopicTransfer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImportBackupJob(
    private val activity: MainActivity,
    private val uri: Uri,
    // A decoded backup is staged here rather than applied right away
    private val pendingImport: MutableState<BackupFile?>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    suspend fun perform() {
        // An unreadable file and an unrecognized one both end in the same message
        val text = withContext(Dispatchers.IO) {
            // runCatching turns any read exception into null, and a missing input stream also
            // yields null, so text is null in both cases.
            runCatching {
                activity.contentResolver.openInputStream(uri)?.bufferedReader()?.use {
                    it.readText()
                }
            }.getOrNull()
        }
        // Decoding runs back in the caller's context, and a null text skips decode entirely.
        val decoded = text?.let { TopicTransfer.decode(it) }
        if (decoded != null) {
            // Only a successful decode reaches this branch, and no snackbar is shown here.
            pendingImport.value = decoded
        } else {
            message(scope, snackbar, "Ce fichier n'est pas une sauvegarde LateNotif")
        }
    }
}
