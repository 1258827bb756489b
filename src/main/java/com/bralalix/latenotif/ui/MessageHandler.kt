/*
 * Lets non-suspending code post snackbar messages by launching each one in a given scope.
 */
package com.bralalix.latenotif.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Affiche un message au snackbar depuis la portée donnée, sans bloquer l'appelant. */
internal fun message(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    text: String,
) {
    // Each call starts its own coroutine, and SnackbarHostState queues the messages, so they
    // appear one after another.
    scope.launch { snackbar.showSnackbar(text) }
}

/** [message] lié à une portée et un snackbar, à passer comme rappel. */
internal fun messageHandler(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (String) -> Unit = { text -> message(scope, snackbar, text) }
