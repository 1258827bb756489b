package com.bralalix.latenotif.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Label of the button that checks or unchecks all words. */
internal fun TextButtonLabel(
    allChecked: Boolean
): @Composable RowScope.() -> Unit = {
    Text(
        if (allChecked) "Aucun" else "Tous",
        fontWeight = FontWeight.SemiBold
    )
}
