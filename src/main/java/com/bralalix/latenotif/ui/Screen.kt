/*
 * Lists the app's screens, each with its depth. HOME is 0, ENTRY is the only screen at depth 2,
 * and every other screen is at depth 1.
 */
package com.bralalix.latenotif.ui

/** Les différents écrans de l'app ; depth est la profondeur dans l'arborescence. */
enum class Screen(val depth: Int) {
    HOME(0),
    TOPIC(1),      // création / édition d'un sujet
    CATALOG(1),    // bibliothèque de sujets prêts à l'emploi
    SETUP(1),      // assistant de configuration des autorisations
    APPS(1),       // sélecteur d'apps
    ENTRY(2),      // saisie d'un mot-clé
    HISTORY(1),    // historique des notifications reçues
    STATS(1),      // statistiques
    SHORTCUTS(1),  // raccourcis
    BACKUP(1),     // sauvegarder / importer ses sujets
}
