/*
 * Runs as an accessibility service that covers matching text in the filtered apps with boxes drawn
 * by OverlayController. The topic state is collected from TopicRepository. Each new state, and
 * each later schedule change, rebuilds the ScreenScanner and updates the active flag.
 * Accessibility events call requestScan, which throttles them into one quick scan and one delayed
 * settling scan, both posted on the main-thread handler. scan reads the active window, resets the
 * revealed ids when the package changes and passes the covers to the overlay. All of this state is
 * used only on the main thread, from the Main coroutine scope and the main-looper handler.
 */
package com.bralalix.latenotif.screen

import android.accessibilityservice.AccessibilityService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.bralalix.latenotif.data.AppState
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.data.TopicSchedule
import com.bralalix.latenotif.match.CompiledTopics
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * AccessibilityService qui couvre de caches le texte correspondant aux
 * sujets actifs, sur l'écran des applications filtrées.
 */
class SpoilerAccessibilityService : AccessibilityService() {

    private companion object {
        /**
         * Wait after a content or window change, so a burst of changes leads to one scan.
         */
        const val CONTENT_DELAY_MS = 80L

        /**
         * Check scan run this long after the last request, so covers match the screen once it
         * stops changing.
         */
        const val SETTLE_DELAY_MS = 300L
        const val MIN_SCAN_INTERVAL_MS = 50L
        /**
         * Longest sleep before the topic schedule is checked again, even when no change is due.
         */
        const val MAX_WAIT_MS = 3_600_000L

        const val ACTIVE_EVENTS: Int =
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED or
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                    AccessibilityEvent.TYPE_VIEW_SCROLLED
    }

    private lateinit var overlay: OverlayController

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())

    private var scanner: ScreenScanner? = null
    /**
     * Only these packages get covers, and only their content-change and scroll events trigger
     * scans.
     */
    private var filteredApps: Set<String> = emptySet()
    private var active = false

    // Paquet qui était à l'écran lors du dernier scan
    private var currentPackage: String? = null
    /**
     * Ids the user has revealed in the current app, passed to the scanner so their covers are not
     * drawn again.
     */
    private val revealed = mutableSetOf<Int>()
    /**
     * While true, new requests do not post scanRunnable again, so a burst of events makes one
     * scan.
     */
    private var scanPending = false

    private var lastScanAt = 0L
    private val scanRunnable = Runnable { scan() }

    /**
     * Kept apart from scanRunnable so that removing it only resets the settle timer and leaves a
     * pending throttled scan in place.
     */
    private val settleRunnable = Runnable { scan() }

    override fun onServiceConnected() {
        // The callback adds the revealed cover's ids and scans again, so that cover is not drawn
        // on the next pass.
        overlay = OverlayController(this) { cover ->
            revealed += cover.ids
            scan()
        }
        scope.launch {
            TopicRepository.get(this@SpoilerAccessibilityService).state
                .filterNotNull()
                .collectLatest { state ->
                    // Applique l'état, puis dort jusqu'au prochain changement d'horaire des sujets.
                    do {
                        applySettings(state)
                        val now = System.currentTimeMillis()
                        // With no change due, Long.MAX_VALUE minus now is clamped to one hour; a
                        // change 200 ms away is clamped up to 1 second.
                        val delayMs = (TopicSchedule.nextChange(state.topics, now, ZoneId.systemDefault())
                            ?: Long.MAX_VALUE) - now
                        // Pas plus d'une fois par seconde, pas moins d'une fois par heure
                        delay(delayMs.coerceIn(1_000L, MAX_WAIT_MS))
                    } while (true)
                }
        }
    }

    private fun applySettings(state: AppState) {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Topics are filtered by the schedule at this moment, so the loop must call this again
        // when the schedule changes.
        val topics = CompiledTopics(state.topics) { TopicSchedule.isActive(it, now, zone) }
        filteredApps = state.filteredApps
        active = state.masterEnabled &&
                state.screenFilterEnabled &&
                filteredApps.isNotEmpty() &&
                !topics.isEmpty()

        scanner = if (active) ScreenScanner(topics) else null

        serviceInfo?.apply {
            // While inactive, only announcement events are requested, so the service gets almost
            // no events.
            eventTypes = if (active) ACTIVE_EVENTS else AccessibilityEvent.TYPE_ANNOUNCEMENT
        }?.let { serviceInfo = it }

        // Scans right away with the new topics, or removes all covers when the filter turns off.
        if (active) scan() else overlay.clear()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!active) return
        val pkg = event.packageName?.toString() ?: return
        // Events from this app itself, such as the overlay, are ignored, except a window change,
        // whose scan clears the covers when this app comes to the front.
        if (pkg == packageName && event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                if (pkg in filteredApps) requestScan(CONTENT_DELAY_MS)
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // Not limited to filtered apps, so switching to another app still scans, and that
                // scan clears the covers.
                requestScan(CONTENT_DELAY_MS)
            }
            // Défilement : décale aussitôt les caches du delta de défilement, puis rescanne.
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                if (pkg in filteredApps) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // -1 signifie que le delta est inconnu
                        val dx = event.scrollDeltaX.takeIf { it != -1 } ?: 0
                        val dy = event.scrollDeltaY.takeIf { it != -1 } ?: 0
                        // Covers move opposite to the scroll, e.g. scrolling down by 40 px moves
                        // them up 40 px until the rescan.
                        overlay.shift(-dx, -dy)
                    }
                    requestScan(0)
                }
            }
        }
    }

    /**
     * Planifie un scan au plus tôt [MIN_SCAN_INTERVAL_MS] après le précédent,
     * et un second, de contrôle, [SETTLE_DELAY_MS] après la dernière
     * demande.
     */
    private fun requestScan(delayMs: Long) {
        val since = SystemClock.uptimeMillis() - lastScanAt
        // If the last scan was 20 ms ago, the gap is 30 ms: a content event still waits 80 ms, a
        // scroll waits 30 ms.
        val gap = MIN_SCAN_INTERVAL_MS - since

        if (!scanPending) {
            scanPending = true
            handler.postDelayed(scanRunnable, delayMs.coerceAtLeast(gap.coerceAtLeast(0)))
        }

        handler.removeCallbacks(settleRunnable)
        // Each request pushes the settle scan back, so it runs 300 ms after the last request.
        handler.postDelayed(settleRunnable, SETTLE_DELAY_MS)
    }

    private fun scan() {
        // Cleared first, so events that come in after this point can post a new scan.
        scanPending = false
        lastScanAt = SystemClock.uptimeMillis()
        val scanner = scanner
        // A failing rootInActiveWindow is treated as no window, and the covers are cleared below.
        val root = if (!active) null else runCatching { rootInActiveWindow }.getOrNull()
        val pkg = root?.packageName?.toString()

        // L'application à l'écran a changé : on oublie les caches révélés.
        if (pkg != currentPackage) {
            currentPackage = pkg
            revealed.clear()
        }

        if (scanner == null || root == null || pkg == null || pkg !in filteredApps) {
            overlay.clear()
            return
        }
        // Une erreur pendant le parcours de l'arbre donne une liste de caches vide.
        val covers = runCatching { scanner.scan(root, revealed) }.getOrElse { emptyList() }
        overlay.show(covers)
    }

    override fun onInterrupt() {
        overlay.clear()
    }

    override fun onDestroy() {
        // Drops pending scans so none runs after the overlay is destroyed.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        // overlay n'est créé que dans onServiceConnected
        if (::overlay.isInitialized) overlay.destroy()
        super.onDestroy()
    }
}
