/*
 * Draws the backup and share screen, which holds no state: each row only calls the callback the
 * caller passed in, and topicCount is used only to word the export subtitle. From top to bottom it
 * shows a top bar, a title block, a "Sauvegarde" group with export and import rows, a "Partage"
 * group with a paste row, and a fixed footnote.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sauvegarde & partage : exporter, importer un fichier, coller un sujet partagé. */
@Composable
fun BackupScreen(
    topicCount: Int,
    onBack: () -> Unit,
    onExport: () -> Unit,
    onImportFile: () -> Unit,
    onPaste: () -> Unit
) {
    val colors = LateTheme.colors
    // Modifier order matters here. The safe-drawing insets are applied before verticalScroll, so
    // the scroll area stays clear of the system bars. The horizontal and bottom padding come after
    // it, so they apply to the scrolled content and the 32dp bottom gap scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.safeDrawingCompat())
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 32.dp)
    ) {
        TopBar(onBack)

        Column(Modifier.padding(horizontal = 8.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Sauvegarde et partage", style = pageTitle, color = colors.ink)
            Text(
                "Garde une copie de tes sujets, retrouve-les sur un nouveau téléphone, ou envoie un sujet à un ami.",
                color = colors.muted, fontSize = 15.sp, lineHeight = 21.sp
            )
        }

        SectionLabel("Sauvegarde")
        // The two backup rows share a Column so that groupGap separates them. The single Partage
        // row below needs no such wrapper.
        Column(verticalArrangement = Arrangement.spacedBy(groupGap)) {
            // The first two arguments are 0, 2 and 1, 2 across this two-row group, and 0, 1 for
            // the lone row further down.
            GroupRow(0, 2, onClick = onExport) {
                IconTile(LateIcons.download)
                // Picks the singular only for exactly one topic: 1 gives "1 sujet", while 0 gives
                // "0 sujets" and 5 gives "5 sujets".
                RowTexts(
                    "Exporter mes sujets",
                    "${if (topicCount == 1) "1 sujet" else "$topicCount sujets"} et les applications filtrées, dans un fichier",
                    Modifier.weight(1f)
                )
                // The arrow's content description is null, so accessibility services treat it as
                // decorative and the row texts carry the meaning.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
            }
            GroupRow(1, 2, onClick = onImportFile) {
                IconTile(LateIcons.upload)
                RowTexts(
                    "Importer un fichier",
                    "Ajoute les sujets d'une sauvegarde, sans rien effacer",
                    Modifier.weight(1f)
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
            }
        }

        SectionLabel("Partage")
        GroupRow(0, 1, onClick = onPaste) {
            IconTile(LateIcons.paste)
            RowTexts("Coller un sujet partagé", "Après avoir copié le message reçu d'un ami", Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.muted)
        }

        // This footnote only describes the merge and share behaviour. Nothing on this screen
        // performs it, so the wording must be kept consistent with the code that does.
        Text(
            "Pour partager un sujet, ouvre-le puis appuie sur l'icône de partage en haut. Ton ami reçoit un message lisible avec un code à la fin ; il peut le partager vers LateNotif, ou le copier puis utiliser « Coller un sujet partagé ».\n\nUn sujet qui existe déjà (même nom ou même fiche du catalogue) est complété par les mots-clés qui lui manquent. L'historique des notifications n'est jamais exporté.",
            modifier = Modifier.padding(start = 8.dp, top = 16.dp, end = 8.dp),
            color = colors.muted, fontSize = 13.sp, lineHeight = 18.sp
        )
    }
}
