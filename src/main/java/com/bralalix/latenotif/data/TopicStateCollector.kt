/*
 * Takes each preferences snapshot, reads the repository's state string and sends the decoded
 * AppState downstream, so missing or bad data arrives as preset topics.
 */
package com.bralalix.latenotif.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TopicStateCollector<T>(
    private val collector: FlowCollector<AppState>,
    private val repository: TopicRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(repository.decode(prefs[repository.stateKey]))
    }
}
