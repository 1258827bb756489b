package com.bralalix.latenotif.ui

/** Une étape de l'assistant de configuration. */
private class SetupStep(
    val title: String,
    val body: String,
    val button: String,
    val done: Boolean,
    val onClick: () -> Unit,
)
