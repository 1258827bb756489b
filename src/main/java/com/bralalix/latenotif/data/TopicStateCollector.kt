/*
 * Takes each preferences snapshot, reads the repository's state string and sends the decoded
 * AppState downstream, so missing or bad data arrives as preset topics.
 */
package com.bralalix.latenotif.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TopicStateCollector(
    private val collector: FlowCollector<AppState>,
    private val repository: TopicRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.decode(value[repository.stateKey]))
    }
}
