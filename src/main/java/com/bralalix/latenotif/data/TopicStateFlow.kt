/*
 * Turns the DataStore preferences stream into a stream of AppState by wrapping the downstream
 * collector in TopicStateCollector, which decodes each snapshot through the repository.
 */
package com.bralalix.latenotif.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Transforme les Preferences enregistrées en AppState et les émet.
internal class TopicStateFlow(
    private val upstream: Flow<Preferences>,
    private val repository: TopicRepository,
) : Flow<AppState> {
    override suspend fun collect(collector: FlowCollector<AppState>) {
        upstream.collect(TopicStateCollector(collector, repository))
    }
}
