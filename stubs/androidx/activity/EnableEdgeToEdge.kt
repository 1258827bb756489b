/*
 * Stands in for androidx.activity.enableEdgeToEdge (androidx.activity AAR) in its plainest form:
 * the window draws behind transparent system bars.
 */
package androidx.activity

import android.graphics.Color
import androidx.core.view.WindowCompat

@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
