/*
 * Offers the two shortcuts the app ships: the Quick Settings tile (ProtectionTileService) and the
 * home-screen widget (ProtectionWidget). Each row asks the system to add it where the system can,
 * and reports the outcome, or how to add it by hand, through onMessage.
 */
package com.bralalix.latenotif.ui

import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bralalix.latenotif.R
import com.bralalix.latenotif.shortcut.ProtectionTileService
import com.bralalix.latenotif.shortcut.ProtectionWidget

/** Raccourcis : tuile des réglages rapides et widget d'accueil. */
@Composable
fun ShortcutsScreen(onBack: () -> Unit, onMessage: (String) -> Unit) {
    val colors = LateTheme.colors
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat())
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 32.dp)
    ) {
        TopBar(onBack)

        Column(Modifier.padding(horizontal = 8.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Raccourcis", style = pageTitle, color = colors.ink)
            Text(
                "Active ou mets en pause la protection sans ouvrir l'application.",
                color = colors.muted, fontSize = 15.sp, lineHeight = 21.sp
            )
        }

        SectionLabel("Ajouter")
        Column(verticalArrangement = Arrangement.spacedBy(groupGap)) {
            GroupRow(0, 2, onClick = { requestTile(context, onMessage) }) {
                IconTile(LateIcons.toggle)
                RowTexts("Tuile des réglages rapides", "Dans le volet que l'on tire du haut de l'écran", Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
            }
            GroupRow(1, 2, onClick = { requestWidget(context, onMessage) }) {
                IconTile(LateIcons.shield)
                RowTexts("Widget d'accueil", "Un bouton sur l'écran d'accueil", Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
            }
        }
    }
}

private const val TILE_BY_HAND =
    "Tire le volet des réglages rapides, appuie sur le crayon, puis fais glisser la tuile LateNotif."
private const val WIDGET_BY_HAND =
    "Appuie longuement sur l'écran d'accueil, choisis « Widgets », puis fais glisser celui de LateNotif."

/** Asks the system to add the tile (API 33+); the answer comes back on the main thread. */
private fun requestTile(context: Context, onMessage: (String) -> Unit) {
    if (Build.VERSION.SDK_INT < 33) {
        onMessage(TILE_BY_HAND)
        return
    }
    val manager = context.getSystemService(StatusBarManager::class.java)
    if (manager == null) {
        onMessage(TILE_BY_HAND)
        return
    }
    manager.requestAddTileService(
        ComponentName(context, ProtectionTileService::class.java),
        context.getString(R.string.tile_label),
        android.graphics.drawable.Icon.createWithResource(context, R.drawable.ic_shield_on),
        context.mainExecutor,
    ) { result ->
        onMessage(
            when (result) {
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "Tuile ajoutée aux réglages rapides"
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "La tuile est déjà dans les réglages rapides"
                StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "Tuile non ajoutée"
                else -> TILE_BY_HAND
            }
        )
    }
}

/** Asks the launcher to pin the widget where it can; the launcher then asks the user. */
private fun requestWidget(context: Context, onMessage: (String) -> Unit) {
    val manager = AppWidgetManager.getInstance(context)
    val asked = manager != null && manager.isRequestPinAppWidgetSupported &&
        manager.requestPinAppWidget(ComponentName(context, ProtectionWidget::class.java), null, null)
    onMessage(if (asked) "Confirme l'ajout du widget sur l'écran d'accueil" else WIDGET_BY_HAND)
}
