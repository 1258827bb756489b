/*
 * Stands in for androidx.activity.compose.setContent (androidx.activity:activity-compose AAR):
 * the composition is hosted offscreen in an ImageComposeScene the size of the activity's display,
 * drawn by Skia, with Dispatchers.Main (the Android main looper) as its coroutine context and the
 * activity provided as LocalContext and LocalLifecycleOwner; rememberSaveable values are kept in
 * the activity's saved instance state, as a ComposeView keeps them. Like Android's Choreographer,
 * the host renders frames on the main looper by itself, 16 ms apart, while the scene has
 * invalidations, so the running app updates with nobody pumping it.
 */
package androidx.activity.compose

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeHost?.close()
    composeHost = ComposeHost(this, content)
}

/** The offscreen window of one activity. */
class ComposeHost internal constructor(activity: ComponentActivity, content: @Composable () -> Unit) {

    private val metrics = activity.resources.displayMetrics

    /** The saved values stay in memory with the Bundle, as across a configuration change. */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private val saveableState = SaveableStateRegistry(
        activity.savedComposeState?.let { saved -> saved.keySet().associateWith { saved.getSerializable(it) as List<Any?> } },
    ) { true }

    val scene = ImageComposeScene(
        metrics.widthPixels,
        metrics.heightPixels,
        Density(metrics.density, activity.resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalSaveableStateRegistry provides saveableState,
            content = content,
        )
    }

    private val handler = Handler(Looper.getMainLooper())
    private var frameNanos = 0L
    private var frameScheduled = false
    private var closed = false

    private val frame = Runnable {
        frameScheduled = false
        if (!closed) render().close()
    }

    /** A state change anywhere may need a frame. */
    private val applyObserver = Snapshot.registerApplyObserver { _, _ -> handler.post(::scheduleFrame) }

    init {
        handler.post(::scheduleFrame)
    }

    /** Draws the next frame, 16 ms of animation time after the previous one. */
    fun render(): Image {
        frameNanos += FRAME_NANOS
        val image = scene.render(frameNanos)
        // Posted, so effects the frame launched on the main looper have run before the check.
        handler.post(::scheduleFrame)
        return image
    }

    private fun scheduleFrame() {
        if (closed || frameScheduled || !scene.hasInvalidations()) return
        frameScheduled = true
        handler.postDelayed(frame, FRAME_NANOS / 1_000_000)
    }

    internal fun saveState() = Bundle().apply {
        saveableState.performSave().forEach { (key, values) -> putSerializable(key, ArrayList(values)) }
    }

    internal fun close() {
        closed = true
        handler.removeCallbacks(frame)
        applyObserver.dispose()
        scene.close()
    }

    private companion object {
        const val FRAME_NANOS = 16_000_000L
    }
}
