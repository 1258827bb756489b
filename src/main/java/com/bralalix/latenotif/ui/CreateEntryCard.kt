/*
 * Shows a standalone card, 8dp below the item above, for creating an empty subject whose keywords
 * are typed by hand.
 */
package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CreateEntryCard(onCreateEmpty: (String) -> Unit) {
    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CreateEmptyCard(
            title = "Sujet vide",
            detail = "Pour saisir soi-m\u00EAme ses mots-cl\u00E9s",
            onClick = { onCreateEmpty("Nouveau sujet") },
        )
    }
}
