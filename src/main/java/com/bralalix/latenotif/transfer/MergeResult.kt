package com.bralalix.latenotif.transfer

import com.bralalix.latenotif.data.AppState

/**
 * Result of merging an import into the existing state.
 */
data class MergeResult(
    val state: AppState,
    val added: List<String>,
    val completed: List<String>,
    val unchanged: List<String>
)
