/*
 * Turns the DataStore preferences stream into a stream of AppState by wrapping the downstream
 * collector in TopicStateCollector, which decodes each snapshot through the repository.
 */
package com.bralalix.latenotif.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 저장된 Preferences를 AppState로 바꿔 내보낸다.
internal class TopicStateFlow(
    private val upstream: Flow<Preferences>,
    private val repository: TopicRepository,
) : Flow<AppState> {
    override suspend fun collect(collector: FlowCollector<AppState>) {
        upstream.collect(TopicStateCollector(collector, repository))
    }
}
