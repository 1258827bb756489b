/*
 * Home-screen widget that shows protection and toggles it. onUpdate reads the first non-null state
 * on a background coroutine and hands it to render. render takes the state as an argument and
 * looks up the widget ids itself, so it does not rely on the ids passed to onUpdate. Every
 * instance is drawn from one RemoteViews, and a tap is wired to ToggleReceiver, which flips the
 * switch without opening the app.
 */
package com.bralalix.latenotif.shortcut

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.bralalix.latenotif.R
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Widget d'accueil : un tap bascule la protection, sans ouvrir l'application. */
class ProtectionWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // goAsync keeps the broadcast alive after onUpdate returns, and finish in finally releases
        // it even if reading or rendering throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                // Suspends until a loaded state exists, skipping nulls.
                val state = TopicRepository.get(context).state.filterNotNull().first()
                render(context, state)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        fun render(context: Context, state: AppState) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ProtectionWidget::class.java))
            // With no widget placed, nothing is built or sent.
            if (ids.isEmpty()) return

            val status = ProtectionStatus.of(state)
            val on = state.masterEnabled
            // Request code 0 and an intent without extras yield one shared PendingIntent that
            // FLAG_UPDATE_CURRENT reuses. FLAG_IMMUTABLE states mutability explicitly, which
            // Android 12 and later require.
            val intent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, ToggleReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // Every icon, background and colour is picked from the same on flag, so the two looks
            // never mix.
            val views = RemoteViews(context.packageName, R.layout.widget_protection).apply {
                setTextViewText(R.id.widget_title, status.title)
                setTextViewText(R.id.widget_detail, status.detail)
                setImageViewResource(R.id.widget_icon, if (on) R.drawable.ic_shield_on else R.drawable.ic_shield_off)
                // setInt calls the view's setBackgroundResource method with the chosen drawable
                // id.
                setInt(R.id.widget_root, "setBackgroundResource", if (on) R.drawable.widget_bg_on else R.drawable.widget_bg_off)
                setInt(R.id.widget_icon_bg, "setBackgroundResource", if (on) R.drawable.widget_icon_bg_on else R.drawable.widget_icon_bg_off)
                setTextColor(R.id.widget_title, context.getColor(if (on) R.color.widget_on_ink else R.color.widget_off_ink))
                setTextColor(R.id.widget_detail, context.getColor(if (on) R.color.widget_on_muted else R.color.widget_off_muted))
                setContentDescription(R.id.widget_root, "${status.title}. ${status.detail}. Appuyer pour basculer.")
                setOnClickPendingIntent(R.id.widget_root, intent)
            }
            // One call updates all placed instances with the same views.
            manager.updateAppWidget(ids, views)
        }
    }
}
