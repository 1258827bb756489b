package com.bralalix.latenotif

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way a launcher does, under Robolectric: LateNotifApp, then MainActivity up
 * to onResume. Writes the settled first screen to target/start.png and prints its texts.
 * Run alone: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        AppDriver.launch().use { app ->
            app.screenshot(File("target/start.png"))
            app.texts().forEach(::println)
        }
    }
}
