/*
 * Handles the Reveal broadcast: finds the hidden notification by key and reposts it through
 * ReplacementNotifier.
 */
package com.bralalix.latenotif.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.bralalix.latenotif.history.HistoryRepository

class RevealReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a key there is nothing to look up, so the broadcast is ignored.
        val key = intent.getStringExtra(EXTRA_KEY) ?: return
        // Prefer the live store entry (carries contentIntent), else rebuild one from the
        // persisted history entry.
        val entry = MaskedStore.get(key)
            ?: HistoryRepository.get(context).findLatest(key)?.let {
                MaskedEntry(it.topicName, it.colorIndex, it.appLabel, it.texts, null)
            }
        // A null entry still posts, showing the unavailable notice.
        ReplacementNotifier(context).postRevealed(key, entry)
    }

    companion object {
        const val EXTRA_KEY = "key"
    }
}
