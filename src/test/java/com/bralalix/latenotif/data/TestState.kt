package com.bralalix.latenotif.data

import android.os.Looper
import com.bralalix.latenotif.AppDriver.Companion.resetSingletons
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper and polls until [get] gives a value (the repositories write on IO threads). */
fun <T : Any> await(get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** A repository on this test's files whose state has loaded and passes [ready]. */
fun TopicRepository.awaitState(ready: (AppState) -> Boolean = { true }): AppState = await { state.value?.takeIf(ready) }

/** A fresh repository holding one enabled topic "Série X" (keyword "dragon"), once [setup]'s edits show as [ready]. */
fun freshRepositoryWithTopic(setup: TopicRepository.() -> Unit = {}, ready: (AppState) -> Boolean = { true }): TopicRepository {
    resetSingletons()
    val repo = TopicRepository.get(app)
    repo.awaitState()
    val id = repo.addTopic("Série X")
    // Each edit is launched on its own IO coroutine, so the next one waits for the topic to exist.
    repo.awaitState { s -> s.topics.any { it.id == id } }
    repo.addKeyword(id, "dragon")
    repo.setup()
    repo.awaitState { s -> ready(s) && s.topics.any { it.id == id && it.keywords == listOf("dragon") } }
    return repo
}
