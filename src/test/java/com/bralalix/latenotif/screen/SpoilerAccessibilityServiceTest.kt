/*
 * Runs the screen-filter accessibility service against a fake window of a filtered app. A scan
 * adds a cover view and a handle image for the node whose text matches a topic. A long press on
 * the handle removes both and keeps that text uncovered on later scans of the app.
 */
package com.bralalix.latenotif.screen

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import com.bralalix.latenotif.data.await
import com.bralalix.latenotif.data.freshRepositoryWithTopic
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class SpoilerAccessibilityServiceTest {

    /**
     * Each node belongs to the filtered app and is visible, so the scan takes it into account.
     */
    private fun node(text: String?, bounds: Rect) = AccessibilityNodeInfo().apply {
        packageName = "com.example.news"
        this.text = text
        setBoundsInScreen(bounds)
        isVisibleToUser = true
    }

    @Test
    fun coversMatchingTextOfAFilteredAppAndLongPressRevealsIt() {
        // The predicate waits until the screen filter and the filtered app have been saved.
        freshRepositoryWithTopic({ setScreenFilterEnabled(true); setAppFiltered("com.example.news", true) }) {
            it.screenFilterEnabled && it.filteredApps.isNotEmpty()
        }
        val root = node(null, Rect(0, 0, 1080, 2000))
        shadowOf(root).addChild(node("Météo du jour", Rect(0, 100, 1080, 300)))
        shadowOf(root).addChild(node("Le dragon meurt", Rect(0, 300, 1080, 500)))
        val service = Robolectric.buildService(SpoilerAccessibilityService::class.java).create().get()
        shadowOf(service).setRootInActiveWindow(root)
        // What the system calls once the user has switched the service on.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))

        // The state arrives, the service scans the window: one cover view and one handle on the matching text.
        val handle = await { windows.views.filterIsInstance<ImageView>().singleOrNull() }
        // Only "Le dragon meurt" is covered, since the weather line matches nothing.
        assertEquals(2, windows.views.size)
        val lp = handle.layoutParams as WindowManager.LayoutParams
        // The handle sits within the matching node's bounds, between 300 and 500 down.
        assertTrue(lp.y in 300 until 500 && lp.x in 0 until 1080)

        handle.performLongClick()
        assertEquals(emptyList<Any>(), windows.views)
        // Still revealed on the next scan of the same app.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.example.news" })
        // Idling 500 ms lets any scan queued by the event run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(emptyList<Any>(), windows.views)
    }
}
