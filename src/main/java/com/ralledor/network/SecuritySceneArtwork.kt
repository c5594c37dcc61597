/*
 * Renders the security scene frozen at 2.5 s into 1100×620 bitmaps for both themes on a background
 * daemon thread. The result is written as two PNG files in the app's cache directory.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/** Debug-only export of the light and dark security scene artwork to the cache directory, once per process. */
object SecuritySceneArtwork {
    private val exported = AtomicBoolean(false)
    fun export(context: Context) {
        // compareAndSet lets only the first caller in the process continue, and release builds
        // return before touching the flag.
        if (!BuildConfig.DEBUG || !exported.compareAndSet(false, true)) return
        val app = context.applicationContext
        Thread({
            // runCatching swallows any render or file error, so a failed export is silent and
            // never retried because the flag stays set.
            runCatching {
                val renderer = SecuritySceneRenderer()
                listOf(false, true).forEach { day ->
                    val bitmap = Bitmap.createBitmap(1100, 620, Bitmap.Config.ARGB_8888)
                    // finally recycles each bitmap even when writing the file fails.
                    try {
                        val canvas = Canvas(bitmap)
                        canvas.drawColor(BlockenixStyle.background(day))
                        renderer.draw(canvas, 1100f, 620f, day, 2.5f)
                        FileOutputStream(File(app.cacheDir, if (day) "security-scene-light.png" else "security-scene-dark.png"))
                            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    } finally { bitmap.recycle() }
                }
            }
        }, "blockenix-artwork-preview").apply { isDaemon = true; start() }
    }
}
