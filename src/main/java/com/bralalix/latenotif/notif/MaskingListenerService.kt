/*
 * Notification listener that masks notifications about an active topic. For each notification
 * posted by another app while protection is on, it gathers the texts, finds the first topic
 * active now whose keywords match, cancels the original, keeps it in MaskedStore for the Reveal
 * action, posts the masked replacement and records the capture in the history. The replacements
 * are posted by this app itself, so they are never matched again.
 */
package com.bralalix.latenotif.notif

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.TopicSchedule
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.match.CompiledTopics
import com.bralalix.latenotif.match.KeywordMatcher
import java.time.ZoneId

/** Remplace les notifications qui parlent d'un sujet actif par une notification masquée. */
class MaskingListenerService : NotificationListenerService() {

    private val notifier by lazy { ReplacementNotifier(this) }

    override fun onListenerConnected() {
        // Starts loading the state, so the first notification finds it.
        TopicRepository.get(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Our own replacements are never matched again.
        if (sbn.packageName == packageName) return
        // Nothing is masked before the state has loaded, nor while protection is paused.
        val state = TopicRepository.get(this).state.value ?: return
        if (!state.masterEnabled) return
        val texts = NotificationTextExtractor.extract(sbn.notification)
        if (texts.isEmpty()) return
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Texts are joined one per line, as the screen scanner joins a node's text and description.
        val text = texts.joinToString("\n")
        val topic = CompiledTopics(state.topics) { TopicSchedule.isActive(it, now, zone) }
            .findMatch(text) ?: return

        val appLabel = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        val entry = MaskedEntry(topic.name, topic.colorIndex, appLabel, texts, sbn.notification.contentIntent)
        cancelNotification(sbn.key)
        MaskedStore.put(sbn.key, entry)
        notifier.postMasked(sbn.key, entry)
        HistoryRepository.get(this).record(
            HistoryEntry(
                key = sbn.key,
                time = sbn.postTime,
                topicId = topic.id,
                topicName = topic.name,
                colorIndex = topic.colorIndex,
                packageName = sbn.packageName,
                appLabel = appLabel,
                texts = texts,
                keyword = KeywordMatcher.matchingKeywords(text, topic).firstOrNull(),
            ),
            keep = state.historyEnabled,
        )
    }
}
