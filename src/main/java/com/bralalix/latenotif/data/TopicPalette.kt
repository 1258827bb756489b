/*
 * Resolves a palette index to an ARGB color from a light table or a dark table, chosen by the
 * background.
 */
package com.bralalix.latenotif.data

/**
 * Palette de couleurs distinctes pour identifier les topics de façon visible.
 * Ordre : rouge, bleu, violet, ambre, vert.
 */
object TopicPalette {
    // Valeurs ARGB pour les fonds clairs.
    val LIGHT = intArrayOf(
        -3655905,  // rouge
        -14721066, // bleu #1F5FD6
        -6670913,  // violet #9A35BF
        -5741568,  // ambre #A86400
        -16024971, // vert #0B7A75
    )
    // Valeurs ARGB pour les fonds sombres.
    val DARK = intArrayOf(
        -34212,    // rouge
        -8411393,  // bleu
        -2974721,  // violet
        -15258,    // ambre
        -8593200,  // vert
    )
    /**
     * NAMES, LIGHT and DARK share the same indices, but SIZE is read from LIGHT alone, so all
     * three must keep the same length. The color function uses mod, which is never negative, so -1
     * selects the last entry.
     */
    val NAMES = listOf("Rouge", "Bleu", "Violet", "Ambre", "Vert")
    /** Nombre de couleurs de la palette — borne supérieure des index valides. */
    val SIZE = LIGHT.size

    /** Résout l'index de palette en couleur ARGB selon le fond clair/sombre. */
    fun color(index: Int, dark: Boolean): Int =
        (if (dark) DARK else LIGHT)[index.mod(SIZE)]
}
