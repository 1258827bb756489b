/*
 * Quick Settings tile that mirrors and toggles the master switch. While the system listens, one
 * coroutine collects the repository's non-null states and redraws the tile from ProtectionStatus.
 * A click flips masterEnabled through the repository, and the new state returns through that same
 * collection. The scope lives until onDestroy, so each start and stop only replaces the single
 * listening job.
 */
package com.bralalix.latenotif.shortcut

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.bralalix.latenotif.data.TopicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Accès rapide depuis la barre des réglages. */
class ProtectionTileService : TileService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var listening: Job? = null

    override fun onStartListening() {
        // Cancelling any earlier job first keeps a single collector, even if start arrives twice
        // without a stop.
        listening?.cancel()
        listening = scope.launch {
            TopicRepository.get(this@ProtectionTileService).state.filterNotNull().collect { state ->
                val tile = qsTile ?: return@collect
                val status = ProtectionStatus.of(state)
                tile.state = if (state.masterEnabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
                tile.label = "LateNotif"
                // Subtitles exist only from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = status.short
                tile.contentDescription = "LateNotif, ${status.title}"
                tile.updateTile()
            }
        }
    }

    override fun onStopListening() {
        listening?.cancel()
    }

    override fun onClick() {
        val repo = TopicRepository.get(this)
        // A tap before any state has loaded does nothing.
        val state = repo.state.value ?: return
        repo.setMasterEnabled(!state.masterEnabled)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
