/*
 * Turns an AppState into three display strings (title, short label, detail) so the tile and the
 * widget show the same wording. A paused master switch wins over everything; otherwise the detail
 * counts the topics that TopicSchedule reports active.
 */
package com.bralalix.latenotif.shortcut

import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicSchedule
import java.time.ZoneId

/** État de protection lisible, partagé par la tuile et le widget. */
data class ProtectionStatus(val title: String, val short: String, val detail: String) {
    companion object {
        fun of(state: AppState, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): ProtectionStatus {
            if (!state.masterEnabled) {
                return ProtectionStatus("Masquage en pause", "En pause", "Appuyer pour réactiver")
            }
            // The time and zone are parameters so a caller can evaluate the schedules at a fixed
            // instant. For example, three topics with two active give "2 sujets masqués".
            val active = state.topics.count { TopicSchedule.isActive(it, now, zone) }
            val detail = when (active) {
                0 -> "Aucun sujet activé"
                1 -> "1 sujet masqué"
                else -> "$active sujets masqués"
            }
            return ProtectionStatus("Masquage actif", "Actif", detail)
        }
    }
}
