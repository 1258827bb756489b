/*
 * Posts replacement notifications on a low-importance channel: a masked one showing only topic and
 * app label with a Reveal action, and later a revealed one carrying the saved text. Both use the
 * same tag and key.hashCode() as id, so the revealed post replaces the masked one in place. base
 * supplies the shared settings: topic color for the current light or dark mode, the original tap
 * intent, auto-cancel and alert-once, so the swap makes no second sound.
 */
package com.bralalix.latenotif.notif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import com.bralalix.latenotif.R
import com.bralalix.latenotif.data.TopicPalette

class ReplacementNotifier(private val context: Context) {

    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Re-creating an existing channel keeps its importance, so building a notifier on every reveal
     * does not reset user choices.
     */
    init {
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    fun postMasked(key: String, entry: MaskedEntry) {
        // The request code is key.hashCode(), so each key gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its key extra.
        val revealIntent = PendingIntent.getBroadcast(
            context,
            key.hashCode(),
            Intent(context, RevealReceiver::class.java).putExtra(RevealReceiver.EXTRA_KEY, key),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = base(entry)
            .setContentTitle(context.getString(R.string.masked_title, entry.topicName))
            .setContentText(entry.appLabel)
            .addAction(
                Notification.Action.Builder(
                    null,
                    context.getString(R.string.action_reveal),
                    revealIntent,
                ).build()
            )
            .build()
        manager.notify(TAG, key.hashCode(), notification)
    }

    fun postRevealed(key: String, entry: MaskedEntry?) {
        // Null means neither the store nor history had the key; a plain notice still replaces the
        // masked one under the same id.
        if (entry == null) {
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_masked)
                .setContentTitle(context.getString(R.string.reveal_unavailable))
                .setAutoCancel(true)
                .build()
            manager.notify(TAG, key.hashCode(), notification)
            return
        }
        // Texts are joined one per line, e.g. ["Alice", "See you at 5"] becomes two lines in the
        // expanded text.
        val body = entry.texts.joinToString("\n")
        val notification = base(entry)
            .setContentTitle(context.getString(R.string.revealed_title, entry.topicName, entry.appLabel))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .build()
        manager.notify(TAG, key.hashCode(), notification)
    }

    private fun base(entry: MaskedEntry): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_masked)
            .setColor(TopicPalette.color(entry.colorIndex, isDark()))
            .setContentIntent(entry.contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

    /**
     * True only when the masked night bits of uiMode equal UI_MODE_NIGHT_YES.
     */
    private fun isDark(): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    companion object {
        private const val CHANNEL_ID = "masked"
        private const val TAG = "masked"
    }
}
