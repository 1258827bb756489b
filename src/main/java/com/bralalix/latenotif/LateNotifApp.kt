/*
 * Keeps the home-screen widget and Quick Settings tile in step with protection state. At startup,
 * one coroutine collects the repository's state stream for the life of the process, re-renders the
 * widget and asks the tile to refresh.
 */
package com.bralalix.latenotif

import android.app.Application
import android.content.ComponentName
import android.service.quicksettings.TileService

import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.shortcut.ProtectionTileService
import com.bralalix.latenotif.shortcut.ProtectionWidget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Application entry point.
 *
 * Whenever the protection state changes, the home-screen widget is re-rendered and the
 * Quick Settings tile is asked to refresh so they reflect the live status.
 */
class LateNotifApp : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Default keeps collection
     * off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // Null states are skipped, and an unchanged state is not re-rendered twice in a row.
            TopicRepository.get(this@LateNotifApp).state
                .filterNotNull()
                .distinctUntilChanged()
                .collect { state ->
                    runCatching { ProtectionWidget.render(this@LateNotifApp, state) }
                    // Each call is wrapped in runCatching so that a failure does not throw out of
                    // collect and stop later updates.
                    runCatching {
                        TileService.requestListeningState(
                            this@LateNotifApp,
                            ComponentName(this@LateNotifApp, ProtectionTileService::class.java),
                        )
                    }
                }
        }
    }
}
