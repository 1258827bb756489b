/*
 * Bundles an installed app's package name, label and optional icon, and precomputes a normalized
 * label for searching.
 */
package com.bralalix.latenotif.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.bralalix.latenotif.match.TextNormalizer

/**
 * One installed app. [label] is the human name; [icon] is its decoded icon,
 * if any. [searchKey] is the normalized label, computed once here.
 */
internal class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
) {
    /**
     * Because label is a val, this key computed at construction never goes out of sync with it.
     */
    val searchKey: String = TextNormalizer.normalize(label)
}
