package com.bralalix.latenotif.ui

import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Looper
import com.android.internal.statusbar.IAddTileResultCallback
import com.android.internal.statusbar.IStatusBarService
import com.bralalix.latenotif.AppDriver
import com.bralalix.latenotif.shortcut.ProtectionTileService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ShortcutsScreenTest {

    /** The system status bar: records the tile asked for and answers that it was added. */
    class StatusBar {
        var asked: ComponentName? = null

        @Suppress("unused")
        fun requestAddTile(component: ComponentName, label: CharSequence, icon: Icon, userId: Int, callback: IAddTileResultCallback) {
            asked = component
            callback.onTileRequest(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)
        }
    }

    @Test
    fun tileAndWidgetAreAskedForAndTheOutcomeShown() {
        val statusBar = StatusBar()
        AppDriver.launch().use { d ->
            shadowOf(AppWidgetManager.getInstance(d.activity)).setRequestPinAppWidgetSupported(true)
            // The manager keeps the service it first reached (possibly in an earlier test): hand it ours.
            ReflectionHelpers.setField(
                d.activity.getSystemService(StatusBarManager::class.java), "mService",
                ReflectionHelpers.createDelegatingProxy(IStatusBarService::class.java, statusBar),
            )
            d.click("Raccourcis")
            d.awayFromHome()
            d.click("Tuile des réglages rapides")
            d.waitFor { d.has("Tuile ajoutée aux réglages rapides") }
            assertEquals(ComponentName(d.activity, ProtectionTileService::class.java), statusBar.asked)
            // The snackbar shows one message at a time: let the first one time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            d.click("Widget d'accueil")
            d.waitFor { d.has("Confirme l'ajout du widget") }
        }
    }
}
