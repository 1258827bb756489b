/*
 * Turns share and open intents into a state flow that the Compose content watches. The launch
 * intent seeds the flow only on a fresh start, and later intents arrive through onNewIntent. The
 * content reads each intent back with readIncoming and then clears the flow once it is handled.
 */
package com.bralalix.latenotif.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Le point d'entrée d'écran.
 *
 * L'application rejoint aussi les "partages" d'autres apps (Partager →
 * LateNotif) : un fichier ouvert ou un texte partagé arrive ici, via
 * `onNewIntent` si l'écran est déjà en fond, et via l'intent de lancement au
 * tout premier lancement. L'intent reçu est transmis à l'écran, qui le
 * déballe et propose l'import.
 */
class MainActivity : ComponentActivity() {

    /** Le dernier intent reçu, en attente de traitement. */
    internal val incoming = MutableStateFlow<Intent?>(null)

    /**
     * Overwrites any intent still pending, so only the most recent one is ever handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incoming.value = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Au premier lancement (pas de restauration), l'intent du lancement est
        // justement un éventuel partage adressé à l'app.
        if (savedInstanceState == null) {
            incoming.value = intent
        }

        // Both repositories are fetched once here and passed down to the content, rather than
        // looked up inside it.
        val repository = TopicRepository.get(this)
        val historyRepository = HistoryRepository.get(this)
        setContent {
            MainActivityContent(repository, historyRepository, this)
        }
    }

    /**
     * Le contenu partagé via l'intent, ou null si l'intent n'en porte pas ou
     * si la lecture échoue. Un fichier est relu par son URI ; un texte
     * partagé est utilisé tel quel.
     */
    internal fun readIncoming(intent: Intent): String? = runCatching {
        when (intent.action) {
            // The whole stream is read into memory as text, and use closes the reader; a null
            // stream gives null.
            Intent.ACTION_VIEW -> intent.data?.let { uri ->
                contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        }
    }.getOrNull()
}
