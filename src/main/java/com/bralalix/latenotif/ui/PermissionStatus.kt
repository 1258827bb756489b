/*
 * Holds three permission flags that Compose can observe. Each flag is read from the system once at
 * construction and read again only by refresh. missing counts the flags that are still false.
 */
package com.bralalix.latenotif.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État des droits sensibles, relu depuis le système par [refresh].
 */
internal class PermissionStatus(context: Context) {
    /**
     * Because these are mutableStateOf, any composable that reads them recomposes when refresh
     * changes them; the private setters leave refresh as the only writer.
     */
    var listener by mutableStateOf(hasListenerAccess(context))
        private set
    var post by mutableStateOf(canPostNotifications(context))
        private set
    var accessibility by mutableStateOf(hasAccessibilityAccess(context))
        private set

    fun refresh(context: Context) {
        listener = hasListenerAccess(context)
        post = canPostNotifications(context)
        accessibility = hasAccessibilityAccess(context)
    }

    /** Nombre d'autorisations encore manquantes (accessibilité seulement si le filtre d'écran est activé). */
    fun missing(screenFilterEnabled: Boolean): Int = listOf(
        !listener,
        !post,
        screenFilterEnabled && !accessibility,
    ).count { it }
}
