/*
 * Applies a backup to the device and reports the outcome of the merge as one snackbar message.
 */
package com.bralalix.latenotif.ui

import androidx.compose.material3.SnackbarHostState
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.transfer.BackupFile
import kotlinx.coroutines.CoroutineScope

/**
 * Fusionne un lot de sujets dans l'appareil et annonce le bilan au snackbar.
 */
internal suspend fun announceImport(
    repository: TopicRepository,
    file: BackupFile,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    val outcome = repository.importBackup(file)
    // Posted through message, so this returns as soon as the import finishes, without waiting for
    // the snackbar.
    message(scope, snackbar, importSummary(outcome))
}
