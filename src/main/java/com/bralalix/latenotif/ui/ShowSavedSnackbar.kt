/*
 * Builds one snackbar line from the topic name and its word summary, and suspends until the
 * snackbar is dismissed.
 */
package com.bralalix.latenotif.ui

import androidx.compose.material3.SnackbarHostState

/** Annonce au snackbar qu'un sujet a été enregistré. */
internal suspend fun showSavedSnackbar(
    snackbar: SnackbarHostState,
    name: String,
    words: String,
) {
    snackbar.showSnackbar("« $name » enregistré · $words")
}
