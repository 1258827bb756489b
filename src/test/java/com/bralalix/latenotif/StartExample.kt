package com.bralalix.latenotif

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app the way a launcher does, under Robolectric: LateNotifApp, then MainActivity up
 * to onResume, on a phone-sized screen. Writes the settled first screen to target/start.png and
 * prints its texts.
 * Run alone: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartExample {
    @Test
    fun start() {
        AppDriver.launch().use { app ->
            app.screenshot(File("target/start.png"))
            app.texts().forEach(::println)
        }
    }
}
