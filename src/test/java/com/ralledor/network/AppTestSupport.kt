/*
 * Base for the Robolectric tests. Before each test it clears process-wide state through reflection
 * and binds a new StubServer on port 8787, and it stops that server afterwards. The helpers find
 * texts on the top dialog or the activity and wait by idling the main looper. Calls to the server
 * go out as any chosen device id. click goes through waitFor, and waitFor goes through until, so
 * every click first waits for its text to appear.
 */
package com.ralledor.network

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Starts the server replacement on the app's port for each test and drives views like a person. */
abstract class AppTestSupport {
    /**
     * Set in startServer and swapped by restart. call reads its port.
     */
    lateinit var server: StubServer

    /**
     * The reset reaches private static fields by name, so renaming AppLockVault.instance or
     * SecuritySceneArtwork.exported makes every test fail here.
     */
    @Before
    fun startServer() {
        // Process-wide state starts fresh for each test, as in a new process.
        AppLockVault::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (SecuritySceneArtwork::class.java.getDeclaredField("exported").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        server = bind { StubServer(8787) }
    }

    /** Replaces the server, for tests that start it with options. */
    fun restart(replacement: () -> StubServer) {
        // The old server stops first so that its port can be bound again.
        server.stop()
        server = bind(replacement)
    }

    /** The port is free again shortly after a stop. */
    private fun bind(make: () -> StubServer): StubServer {
        // Up to 100 tries, 50 ms apart, about 5 s in all. The return inside runCatching leaves
        // bind on the first success, and failures are swallowed.
        repeat(100) { runCatching { return make().start() }; Thread.sleep(50) }
        // The last try is outside runCatching, so its exception reaches the test.
        return make().start()
    }

    @After
    fun stopServer() = server.stop()

    /** Idles the main looper until [condition] holds, while the app's worker threads run. */
    fun until(what: String = "condition", condition: () -> Boolean) {
        // 500 rounds with 20 ms sleeps give about 10 s plus the idle time.
        repeat(500) {
            // Runs the tasks that worker threads posted to the main thread, so their results reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** Texts the app shows; what was typed into a field is left out. */
    fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }.map { it.text.toString() }.filter { it.isNotBlank() }

    fun screen(activity: Activity) = dialog()?.window?.decorView ?: activity.window.decorView

    /** The topmost dialog still showing. */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    fun has(activity: Activity, text: String) = texts(screen(activity)).any { it.contains(text) }

    /**
     * The timeout message lists the texts that were showing when the wait began.
     */
    fun waitFor(activity: Activity, text: String) = until("'$text' among ${texts(screen(activity))}") { has(activity, text) }

    /** Clicks a button named exactly [text], else the first text that contains it. */
    fun click(activity: Activity, text: String) {
        waitFor(activity, text)
        val shown = views(screen(activity)).filterIsInstance<TextView>().filter { it.isShown && it !is EditText }
        // An exact Button match wins over a label that merely contains the text. If nothing
        // matches, first throws NoSuchElementException.
        val view = shown.firstOrNull { it is Button && it.text.toString() == text } ?: shown.first { it.text.toString().contains(text) }
        check(view.isEnabled) { "'$text' is disabled" }
        view.performClick()
        // Idling runs what the click posted, so the next step sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A request as another user (another device id) straight to the server. */
    fun call(device: String, path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = URL("http://localhost:${server.port}/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Device-Id", device)
        if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        // For status 400 and above the body comes from errorStream, so server errors return as
        // JSON (for example with "error") and do not throw.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    fun snapshot(view: View, file: File) {
        // Both sizes are at least 1, because createBitmap rejects zero sizes from views that were
        // never laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
