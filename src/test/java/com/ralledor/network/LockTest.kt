/*
 * Robolectric tests of the PIN lock. A PIN is set through Settings, the activity is sent to the
 * background and back, and the lock screen's keypad is then tapped button by button. The helpers
 * build on each other: setPin needs a running activity, background needs that activity's
 * controller, and lockedApp combines both with the PIN 2468. Digits are matched by button text and
 * the delete key by its content description, so the tests depend on those labels.
 */
package com.ralledor.network

import android.widget.EditText
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LockTest : AppTestSupport() {
    private fun setPin(activity: MainActivity, pin: String) {
        click(activity, "Settings")
        click(activity, "Set a PIN")
        // The PIN field is taken as the only EditText on the current screen, so the dialog must
        // hold exactly one text field.
        views(screen(activity)).filterIsInstance<EditText>().single().setText(pin)
        click(activity, "Save")
        // Waiting for the confirmation keeps the next step from running before the save has
        // finished.
        waitFor(activity, "PIN lock is on")
    }

    /** All activities stopped and the main looper idle, then back. */
    private fun background(controller: ActivityController<MainActivity>) {
        controller.pause().stop()
        // The always-true condition makes until return after one wait, so queued main-thread work
        // finishes between the stop and the restart.
        until { true }
        controller.restart().start().resume()
        until { true }
    }

    /** The app with a PIN set, after a trip to the background. */
    private fun lockedApp(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        setPin(controller.get(), "2468")
        background(controller)
        return controller.get()
    }

    /**
     * Each digit taps the first Button whose text equals it, so every digit must be shown as its
     * own button label.
     */
    private fun type(activity: MainActivity, pin: String) = pin.forEach { digit ->
        views(activity.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == digit.toString() }.performClick()
    }

    @Test
    fun aPinLocksTheAppInTheBackgroundAndOnlyTheRightOneOpensIt() {
        val activity = lockedApp()
        assertTrue(has(activity, "App locked"))
        type(activity, "1357")
        assertTrue(has(activity, "Wrong PIN. Try again."))
        // After a wrong four-digit entry, the dots return to four empty circles.
        assertTrue(has(activity, "○○○○"))
        type(activity, "2468")
        assertFalse(has(activity, "App locked"))
        assertTrue(has(activity, "Home"))
    }

    @Test
    fun deleteAndClearKeysEditTheEntry() {
        val activity = lockedApp()
        type(activity, "24")
        views(activity.window.decorView).first { it.contentDescription == "Delete" }.performClick()
        // Typing 2 and 4 fills two dots, and one delete leaves one filled.
        assertTrue(has(activity, "●○○○"))
        // A long press on delete clears the whole entry.
        views(activity.window.decorView).first { it.contentDescription == "Delete" }.performLongClick()
        assertTrue(has(activity, "○○○○"))
    }

    @Test
    fun aRemovedPinMeansNoLock() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        setPin(activity, "2468")
        click(activity, "Remove the PIN")
        background(controller)
        // Because the PIN was removed before the trip to the background, no lock screen appears on
        // return.
        assertFalse(has(activity, "App locked"))
    }

    @Test
    fun theAppStartsLockedWhenAPinIsSet() {
        AppLockVault.get(org.robolectric.RuntimeEnvironment.getApplication()).setPin("2468")
        // Clearing the static instance field by reflection forces the next launch to get a new
        // AppLockVault instead of the cached one. This shows that a stored PIN locks a cold start.
        AppLockVault::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(has(activity, "App locked"))
    }

    @Test
    fun theStartExportsBothSecurityScenes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val files = listOf("security-scene-light.png", "security-scene-dark.png").map { File(activity.cacheDir, it) }
        // The files are written to the cache directory after launch, so the test polls until each
        // one is non-empty.
        until("both PNGs") { files.all { it.length() > 0 } }
    }
}
