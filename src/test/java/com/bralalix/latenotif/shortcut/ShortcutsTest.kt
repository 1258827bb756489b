/*
 * Checks both shortcuts to the master masking switch. The quick settings tile and the home-screen
 * widget each show the current state, and a tap flips masterEnabled in the repository.
 */
package com.bralalix.latenotif.shortcut

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.service.quicksettings.Tile
import android.widget.TextView
import com.bralalix.latenotif.AppDriver.Companion.resetSingletons
import com.bralalix.latenotif.R
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.app
import com.bralalix.latenotif.data.await
import com.bralalix.latenotif.data.awaitState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {

    @Test
    fun tileClickFlipsMasterSwitchAndShowsStatus() {
        // Singletons are reset so the test starts from a fresh repository, where masking shows as
        // on.
        resetSingletons()
        val repo = TopicRepository.get(app)
        val tile = Robolectric.buildService(ProtectionTileService::class.java).create().get()
        tile.onStartListening()
        // The tile fills in from the repository asynchronously, so its subtitle is awaited.
        await { tile.qsTile.takeIf { it.subtitle == "Actif" } }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        await { tile.qsTile.takeIf { it.subtitle == "En pause" } }
        // Paused, the tile goes inactive and its description joins the app name to the paused
        // state.
        assertEquals(listOf(Tile.STATE_INACTIVE, "LateNotif, Masquage en pause"), listOf(tile.qsTile.state, tile.qsTile.contentDescription))
        assertEquals(false, repo.awaitState().masterEnabled)
    }

    @Test
    fun widgetTapFlipsMasterSwitchAndTheAppRedrawsIt() {
        resetSingletons()
        val repo = TopicRepository.get(app)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Widget id 7 is bound to the provider, so the shadow manager can render and click it.
        manager.bindAppWidgetId(7, ComponentName(app, ProtectionWidget::class.java))
        // The app keeps the widget in step with the repository; started again so it follows this test's repository.
        app.onCreate()
        fun title() = manager.getViewFor(7)?.findViewById<TextView>(R.id.widget_title)?.text?.toString()
        await { title()?.takeIf { it == "Masquage actif" } }

        // A click on the rendered widget flips the switch, and the title follows once the app
        // redraws.
        manager.getViewFor(7).performClick()
        await { title()?.takeIf { it == "Masquage en pause" } }
        assertEquals("Appuyer pour réactiver", manager.getViewFor(7).findViewById<TextView>(R.id.widget_detail)?.text?.toString())
        assertEquals(false, repo.awaitState().masterEnabled)
    }
}
