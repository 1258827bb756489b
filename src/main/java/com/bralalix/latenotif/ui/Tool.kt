/*
 * Lists the tools shown at the bottom of the home screen, each opening its own screen: a French
 * title, a fixed subtitle and a LateIcons icon.
 */
package com.bralalix.latenotif.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Tool(val title: String, val subtitle: String) {
    HISTORY("Historique", "Les notifications masquées"),
    STATS("Statistiques", "Ce qui a été masqué"),
    SHORTCUTS("Raccourcis", "Tuile des réglages rapides et widget"),
    BACKUP("Sauvegarde et partage", "Exporter, importer, coller un sujet");

    val icon: ImageVector
        get() = when (this) {
            HISTORY -> LateIcons.history
            STATS -> LateIcons.chart
            SHORTCUTS -> LateIcons.toggle
            BACKUP -> LateIcons.backup
        }
}
