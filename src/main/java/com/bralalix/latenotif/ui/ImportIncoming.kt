/*
 * Runs once for each received intent. It clears the activity's pending flow first and reads the
 * content on the IO dispatcher. It then decodes the content with TopicTransfer, and either sets
 * the result as the pending import or posts a snackbar.
 */
package com.bralalix.latenotif.ui

import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.TopicTransfer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Traite le partage reçu, s'il y en a un : relit le fichier ou le texte déposé,
 * décode les sujets, puis les met en attente d'import, ou signale qu'il n'y a
 * rien à importer.
 */
internal suspend fun MainActivity.importIncoming(
    incomingIntent: State<Intent?>,
    pendingImport: MutableState<BackupFile?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val intent = incomingIntent.value ?: return
    // Consommé aussitôt, pour ne pas se rejouer à chaque recomposition.
    incoming.value = null

    // An unreadable or non-share intent stops here with no message; only content that fails to
    // decode is reported.
    val text = withContext(Dispatchers.IO) { readIncoming(intent) } ?: return
    val decoded = TopicTransfer.decode(text)
    if (decoded != null) {
        pendingImport.value = decoded
    } else {
        message(scope, snackbar, "Aucun sujet LateNotif dans ce qui a été reçu")
    }
}
