package com.bralalix.latenotif.ui

import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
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
        ShadowServiceManager.addBinderService(
            Context.STATUS_BAR_SERVICE, IStatusBarService::class.java,
            ReflectionHelpers.createDelegatingProxy(IStatusBarService::class.java, statusBar),
        )
        val app = RuntimeEnvironment.getApplication()
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        AppDriver.launch().use { d ->
            d.click("Raccourcis")
            d.click("Tuile des réglages rapides")
            d.waitFor { d.has("Tuile ajoutée aux réglages rapides") }
            assertEquals(ComponentName(app, ProtectionTileService::class.java), statusBar.asked)
            // The snackbar shows one message at a time: let the first one time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            d.click("Widget d'accueil")
            d.waitFor { d.has("Confirme l'ajout du widget") }
        }
    }
}
