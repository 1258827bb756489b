/*
 * Stands in for androidx.compose.ui.platform.LocalContext (Compose UI's Android artifact; the
 * desktop jars have none): the Context the composition runs in, provided by setContent.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
