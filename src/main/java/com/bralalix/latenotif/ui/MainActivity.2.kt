/*
 * Builds the import confirmation dialog and the text shown after an import. ImportDialog lists the
 * topics from a BackupFile and leaves the actual import to its onConfirm callback. importSummary
 * turns the MergeResult of that import into a short French sentence counting the topics that were
 * added and the ones that were completed.
 */
package com.bralalix.latenotif.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.bralalix.latenotif.transfer.BackupFile
import com.bralalix.latenotif.transfer.MergeResult

/** Résumé lisible d'un import. */
private fun importSummary(result: MergeResult): String {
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
private fun ImportDialog(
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
