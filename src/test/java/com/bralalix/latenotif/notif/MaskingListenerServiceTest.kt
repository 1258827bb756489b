/*
 * Drives the notification listener under Robolectric. A matching push from another app is
 * cancelled and replaced by a masked notification, tagged "masked" with its key's hash as id, and
 * saved to history. The Reveal action, or a broadcast to the reveal receiver, reposts the texts
 * under that same tag and id. With no live push, the reveal falls back to the history entry, and
 * an unknown key gets an unavailable notice.
 */
package com.bralalix.latenotif.notif

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import com.bralalix.latenotif.R
import com.bralalix.latenotif.data.app
import com.bralalix.latenotif.data.await
import com.bralalix.latenotif.data.freshRepositoryWithTopic
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MaskingListenerServiceTest {

    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun sbn(pkg: String, id: Int, title: String): StatusBarNotification {
        val tap = PendingIntent.getActivity(app, id, Intent("open"), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(app, "news").setContentTitle(title).setContentText("Épisode 8").setContentIntent(tap).build()
        // The post time is 1000 plus the id, so the first push's entry time is 1001.
        return StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, 1_000L + id)
    }

    private fun masked(key: String) = manager.getNotification("masked", key.hashCode())

    @Test
    fun matchingNotificationFromAnotherAppIsReplacedRecordedAndRevealed() {
        freshRepositoryWithTopic()
        val service = Robolectric.buildService(MaskingListenerService::class.java).create().get()
        val posted = listOf(
            sbn("com.example.news", 1, "Le dragon meurt"),   // matches
            sbn("com.example.news", 2, "Météo du jour"),     // matches nothing
            sbn(app.packageName, 3, "Le dragon meurt"),      // this app's own
        )
        // Each push is listed as active before the callback, so the service has it to cancel.
        posted.forEach { shadowOf(service).addActiveNotification(it); service.onNotificationPosted(it) }

        val key = posted[0].key
        // Only the matching push has left the active list; the non-matching one and this app's own
        // remain.
        assertEquals(posted.drop(1).map { it.key }, service.activeNotifications.map { it.key })
        val replacement = masked(key)
        assertEquals(app.getString(R.string.masked_title, "Série X"), replacement.extras.getString(Notification.EXTRA_TITLE))
        // The replacement keeps the original's tap action.
        assertEquals(posted[0].notification.contentIntent, replacement.contentIntent)
        // Neither the non-matching push nor this app's own gets a masked replacement.
        assertNull(masked(posted[1].key) ?: masked(posted[2].key))
        // The history write does not land at once, so the entry is awaited.
        val entry = await { HistoryRepository.get(app).data.value?.entries?.singleOrNull() }
        assertEquals(listOf(key, "Série X", "com.example.news", "dragon", "1001"),
            listOf(entry.key, entry.topicName, entry.packageName, entry.keyword, entry.time.toString()))
        assertEquals(listOf("Le dragon meurt", "Épisode 8"), entry.texts)

        // The Reveal action reposts the saved texts in place of the masked notification.
        replacement.actions.single().actionIntent.send()
        // The masked notice under the same tag and id has no text, so the wait lasts until the
        // reposted one carries it.
        val revealed = await { masked(key).takeIf { it.extras.getCharSequence(Notification.EXTRA_TEXT) != null } }
        assertEquals("Le dragon meurt\nÉpisode 8", revealed.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun revealFallsBackToHistoryThenToUnavailable() {
        freshRepositoryWithTopic()
        val history = HistoryRepository.get(app)
        history.record(HistoryEntry("old", 5L, "t", "Série X", 0, "com.example.news", "News", listOf("Le dragon meurt")), keep = true)
        await { history.data.value?.entries?.singleOrNull() }
        // Both keys go to the reveal receiver; only "old" has a history entry to fall back on.
        for (key in listOf("old", "unknown")) app.sendBroadcast(Intent(app, RevealReceiver::class.java).putExtra(RevealReceiver.EXTRA_KEY, key))
        // Only the second key's notice is awaited before both are checked.
        await { masked("unknown") }
        assertEquals("Le dragon meurt", masked("old").extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        assertEquals(app.getString(R.string.reveal_unavailable), masked("unknown").extras.getString(Notification.EXTRA_TITLE))
    }
}
