/*
 * Holds one notification topic as a serializable record: its keywords, an on/off flag, optional
 * pause windows in epoch millis, and its link to a catalog entry with revision and release dates.
 * The stored color is only a palette index; colorIndex turns it into a valid index, and
 * TopicPalette.color resolves that index to an ARGB value at display time.
 */
package com.bralalix.latenotif.data

import com.bralalix.latenotif.catalog.CatalogRevision
import kotlinx.serialization.Serializable

/**
 * A chosen color is reduced modulo SIZE, so 7 gives 2 with five colors. Adding SIZE before the
 * second modulo keeps a negative hashCode in range: a hash of -7 gives -2, then 3.
 */
@Serializable
data class Topic(
    val id: String,
    val name: String,
    val enabled: Boolean = false,
    val keywords: List<String> = emptyList(),
    // Identité couleur du topic : index dans la palette [TopicPalette]. On stocke
    // un index (pas une Color Compose) pour rester sérialisable et neutre vis-à-vis
    // des thèmes : la résolution en couleur se fait à l'affichage. -1 = jamais
    // choisi → on retombe sur une couleur par défaut via [colorIndex].
    val color: Int = -1,
    // Catalogue dynamique : si non-null, ce topic reflète une catégorie du
    // catalogue (ex. "motogp").
    val catalogId: String? = null,
    // Fenêtre de veille (epoch millis) : le topic est considéré désactivé
    // jusqu'à cet instant. null = pas de veille.
    val enabledUntil: Long? = null,
    // Releases datées renvoyées par le catalogue pour ce topic.
    // Vide si pas de catalogue associé.
    val releaseDates: List<String> = emptyList(),
    // Pause « calendrier off » : epoch millis de la date de fin. null si non pausé.
    val calendarOffUntil: Long? = null,
    // Révision du catalogue dont `keywords` (et `releaseDates`) sont issus.
    val catalogRevision: Int = CatalogRevision.INITIAL,
) {
    /** Index effectif dans la palette : la couleur choisie si elle existe, sinon
     *  un défaut (MotoGP→Rouge, Formule 1→Bleu), et pour les autres topics une
     *  couleur stable dérivée de leur id. */
    val colorIndex: Int
        get() = if (color >= 0) color % TopicPalette.SIZE
        else when (id) {
            "motogp" -> 0 // rouge
            "f1" -> 1     // bleu
            else -> (id.hashCode() % TopicPalette.SIZE + TopicPalette.SIZE) % TopicPalette.SIZE
        }
}
