package com.bralalix.latenotif

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.bralalix.latenotif.data.TopicRepository
import com.bralalix.latenotif.history.HistoryRepository
import com.bralalix.latenotif.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlin.math.abs
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives MainActivity's offscreen Compose screen (stubs/ setContent) through its semantics. */
class AppDriver private constructor(private val controller: ActivityController<MainActivity>) : AutoCloseable {

    companion object {
        fun launch(intent: Intent? = null): AppDriver {
            resetSingletons()
            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
            return AppDriver(controller.setup()).apply { settle() }
        }

        /** Robolectric gives each test a fresh app directory, but static singletons outlive it. */
        fun resetSingletons() = listOf(TopicRepository::class.java, HistoryRepository::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    val activity: MainActivity get() = controller.get()
    private val scene get() = activity.composeHost!!.scene
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Runs due main-looper tasks, waits for the coroutine workers (IO, Default) and lets the host
     * render its frames, 16 ms of looper time apart, until all rest; at most 300 frames (an endless
     * animation) and about 10 s of waiting.
     */
    fun settle() {
        var quiet = 0
        var frames = 0
        var waits = 0
        while (quiet < 3 && frames < 300 && waits < 5000) {
            quiet++
            when {
                !looper.isIdle -> looper.idle()
                Thread.getAllStackTraces().values.any { stack -> stack.any { it.methodName == "executeTask" && it.className.endsWith("CoroutineScheduler\$Worker") } } -> {
                    Thread.sleep(2)
                    waits++
                }
                scene.hasInvalidations() -> {
                    looper.idleFor(Duration.ofMillis(16))
                    frames++
                }
                else -> {
                    Thread.sleep(1)
                    continue
                }
            }
            quiet = 0
        }
    }

    /**
     * Unmerged nodes keep every text, also those a component hides from its merged node (as the
     * extended FAB does); merged nodes carry a text field's label with the field.
     */
    private fun nodes(merged: Boolean = false) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.strings() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.descriptions() = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The first match, top layer (dialogs) first. */
    private fun find(what: String, merged: Boolean = false, test: (SemanticsNode) -> Boolean) =
        scene.semanticsOwners.reversed().firstNotNullOfOrNull { owner ->
            owner.getAllSemanticsNodes(merged).firstOrNull(test)
        } ?: error("\"$what\" not on screen: ${texts()}")

    private fun byText(text: String) = find(text) { node -> node.strings().any { text in it } }

    /** Runs the action of the node or of its nearest ancestor that has it. */
    private fun <T : Function<Boolean>> perform(node: SemanticsNode, key: SemanticsPropertyKey<AccessibilityAction<T>>, call: (T) -> Unit) {
        val target = generateSequence(node) { it.parent }.firstOrNull { key in it.config }
        call(requireNotNull(target?.config?.get(key)?.action) { "nothing to perform at $node" })
        settle()
    }

    fun texts(): List<String> = nodes().flatMap { it.strings() }.filter { it.isNotEmpty() }

    fun has(text: String) = texts().any { text in it }

    fun click(text: String) = perform(byText(text), SemanticsActions.OnClick) { it() }

    fun clickDescription(description: String) =
        perform(find(description) { node -> node.descriptions().any { description in it } }, SemanticsActions.OnClick) { it() }

    fun longClick(text: String) = perform(byText(text), SemanticsActions.OnLongClick) { it() }

    fun type(text: String, into: String? = null) {
        val field = find(into ?: "text field", merged = true) { node ->
            SemanticsActions.SetText in node.config && (into == null || (node.strings() + node.descriptions()).any { into in it })
        }
        perform(field, SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    private fun switchNear(near: String): SemanticsNode {
        val label = byText(near)
        generateSequence(label) { it.parent }.firstOrNull { SemanticsProperties.ToggleableState in it.config }?.let { return it }
        return nodes().filter { SemanticsProperties.ToggleableState in it.config }
            .minByOrNull { abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) }
            ?: error("no switch near \"$near\"")
    }

    fun toggle(near: String) = perform(switchNear(near), SemanticsActions.OnClick) { it() }

    fun isOn(near: String) = switchNear(near).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        settle()
    }

    fun screenshot(file: File) {
        file.absoluteFile.parentFile.mkdirs()
        activity.composeHost!!.render().use { file.writeBytes(it.encodeToData(EncodedImageFormat.PNG)!!.bytes) }
    }

    override fun close() {
        controller.pause().stop().destroy()
    }
}
