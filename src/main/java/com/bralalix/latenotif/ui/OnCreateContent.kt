/*
 * Gives the main screen a composable entry point that wraps its body in LateNotifTheme, passing on
 * the repositories and activity it was built with.
 */
package com.bralalix.latenotif.ui

import androidx.compose.runtime.Composable

import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryRepository

internal class OnCreateContent(
    private val repository: TopicRepository,
    private val history: HistoryRepository,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        LateNotifTheme {
            MainOnCreateContent(repository, history, activity)()
        }
    }
}
