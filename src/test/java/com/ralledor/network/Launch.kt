/*
 * A single launch that renders MainActivity against the test server, writes the screen to a PNG
 * and prints every visible text. The image path comes from the launch.png system property, falling
 * back to target/launch.png.
 */
package com.ralledor.network

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the app as its users run it here. The server replacement runs on
 * 8787, MainActivity starts under Robolectric, and the first screen is saved and its texts printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launch : AppTestSupport() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polling for both "Level" and "BLX" makes sure the dashboard and its balance have loaded
        // before the snapshot is taken.
        until("the dashboard") { has(activity, "Level") && has(activity, "BLX") }
        val file = File(System.getProperty("launch.png") ?: "target/launch.png")
        snapshot(activity.window.decorView, file)
        println("Screen saved to ${file.absolutePath}")
        texts(activity.window.decorView).forEach { println(it) }
    }
}
