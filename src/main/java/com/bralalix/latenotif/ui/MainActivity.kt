/*
 * Turns share and open intents into a state flow that the Compose content watches. The launch
 * intent seeds the flow only on a fresh start, and later intents arrive through onNewIntent. The
 * content reads each intent back with readIncoming and then clears the flow once it is handled.
 * The import confirmation dialog and the summary shown after an import live here too.
 */
package com.bralalix.latenotif.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.MergeResult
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
            OnCreateContent(repository, historyRepository, this)()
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

/** Résumé lisible d'un import. */
internal fun importSummary(result: MergeResult): String {
    // A phrase becomes null when its list is empty, so listOfNotNull drops it, and the plural "s"
    // only appears above 1. For example, 3 added and 0 completed gives just "3 sujets ajoutés".
    val parts = listOfNotNull(
        "${result.added.size} sujet${if (result.added.size > 1) "s" else ""} ajouté${if (result.added.size > 1) "s" else ""}"
            .takeIf { result.added.isNotEmpty() },
        "${result.completed.size} sujet${if (result.completed.size > 1) "s" else ""} complété${if (result.completed.size > 1) "s" else ""}"
            .takeIf { result.completed.isNotEmpty() },
    )
    // If both phrases were dropped, the fallback text is shown. Otherwise they are joined with a
    // middle dot, as in "2 sujets ajoutés · 1 sujet complété".
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: "Ces sujets étaient déjà à jour"
}

/** Demande de confirmation avant un import, avec la liste des sujets concernés. */
@Composable
internal fun ImportDialog(
    file: BackupFile,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // There is one name per topic, so names.size is the topic count, and blank names are shown as
    // "Sans nom".
    val names = file.topics.map { it.name.ifBlank { "Sans nom" } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Importer") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        icon = { Text("📥", style = MaterialTheme.typography.headlineSmall) },
        title = {
            Text(
                if (names.size == 1) "Ajouter « ${names.first()} » ?" else "Ajouter ${names.size} sujets ?",
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Text(
                if (names.size == 1) {
                    // This branch only runs with exactly one topic, so first() has an element. A
                    // count of 0 reads "0 mots-clés".
                    val kw = file.topics.first().keywords.size
                    (if (kw == 1) "1 mot-clé" else "$kw mots-clés") + ". S'il existe déjà, il sera complété par les mots qui lui manquent."
                } else {
                    // At most 8 names are listed; with 10 topics, the first 8 are followed by "…".
                    names.take(8).joinToString(", ") + (if (names.size > 8) "…" else "") + ".\n\nLes sujets qui existent déjà seront complétés ; rien n'est effacé."
                }
            )
        },
    )
}
