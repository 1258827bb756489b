/*
 * Receives the widget's tap broadcast and flips masterEnabled in the repository. goAsync keeps the
 * receiver alive while a background coroutine waits for the first non-null state. finish in
 * finally releases it whether the toggle succeeds or throws.
 */
package com.bralalix.latenotif.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bralalix.latenotif.data.TopicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Bascule la protection. */
class ToggleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                val repo = TopicRepository.get(context)
                // Unlike the tile's onClick, this waits for a loaded state instead of dropping the
                // tap.
                val state = repo.state.filterNotNull().first()
                repo.setMasterEnabled(!state.masterEnabled)
            } finally {
                pending.finish()
            }
        }
    }
}
