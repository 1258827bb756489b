/*
 * Wraps the history screen's captured values in a function object of type (LazyListScope) -> Unit,
 * so it can be passed where lazy list content is expected. Each call passes every stored field, in
 * constructor order, to historyScreenLazyList, with the receiving scope added as the last
 * argument.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryEntry
import com.bralalix.latenotif.history.HistoryRepository
import java.time.LocalDate
import android.content.Context

// Builds the content of the history list from the captured screen state.
class HistoryScreenLazyListLambda(
    val groups: List<Any?>,
    val pending: List<Any?>,
    val byDay: Map<Any?, Any?>,
    val onBack: () -> Unit,
    val all: List<HistoryEntry>,
    val colors: LateColors,
    val confirmClear: MutableState<Boolean>,
    val state: AppState,
    val repository: TopicRepository,
    val revealed: MutableState<*>,
    val date: LocalDate,
    val context: Context,
    val historyRepository: HistoryRepository,
    val expanded: MutableState<*>,
) : (LazyListScope) -> Unit {
    /**
     * This class keeps no state of its own. Every invocation builds the list from the same
     * captured fields, and the MutableState holders are passed on as holders, not as their current
     * values.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        historyScreenLazyList(groups, pending, byDay, onBack, all, colors, confirmClear, state, repository, revealed, date, context, historyRepository, expanded, lazyListScope)
    }
}
