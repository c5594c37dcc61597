package com.ralledor.network

import android.graphics.Color
import kotlin.math.roundToInt

/** Linear blend of two ARGB colours; [fraction] = 0 keeps [from], 1 yields [to]. */
fun mixColor(from: Int, to: Int, fraction: Float): Int {
    // Clamped so no channel leaves 0–255. Black to white at 0.5 gives 127.5, which rounds to 128
    // per channel.
    val t = fraction.coerceIn(0f, 1f)
    return Color.argb(
        (Color.alpha(from) * (1 - t) + Color.alpha(to) * t).roundToInt(),
        (Color.red(from) * (1 - t) + Color.red(to) * t).roundToInt(),
        (Color.green(from) * (1 - t) + Color.green(to) * t).roundToInt(),
        (Color.blue(from) * (1 - t) + Color.blue(to) * t).roundToInt()
    )
}
