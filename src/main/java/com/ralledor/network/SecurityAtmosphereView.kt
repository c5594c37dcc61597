/*
 * Paints an animated backdrop from the base class's playback time. The layers are a theme
 * background, a drifting radial glow near the top right, a fixed glow at the lower left, a slanted
 * hairline grid, and a short glowing scan segment that moves down the left edge and wraps.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.cos
import kotlin.math.sin

class SecurityAtmosphereView(context: Context, private val day: Boolean, reduced: Boolean) :
    SecurityAnimatedView(context, reduced) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); if (w <= 0f || h <= 0f) return
        val t = seconds(); val d = resources.displayMetrics.density
        canvas.drawColor(BlockenixStyle.background(day))
        p.style = Paint.Style.FILL
        // The glow centre wanders within ±6% of the width around 80% and within ±2.5% of the
        // height around 15%.
        val cx = w * (0.80f + sin(t * 0.18f) * 0.06f); val cy = h * (0.15f + cos(t * 0.23f) * 0.025f)
        p.shader = RadialGradient(cx, cy, w * .88f, if (day) intArrayOf(0x224D7CFE, 0x0966D9EF, 0) else intArrayOf(0x304D7CFE, 0x1066D9EF, 0), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, p)
        p.shader = RadialGradient(w * .06f, h * .65f, w * .60f, if (day) 0x1455B8D0 else 0x1966D9EF, 0, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, p)
        p.shader = null; p.strokeWidth = .55f * d; p.color = if (day) 0x105E81B1 else 0x12648CC0
        val step = 44f * d
        // Slanted lines start a quarter-height left of the view and run past the right edge, so
        // the tilted grid covers both corners.
        var x = -h * .25f; while (x < w + h * .25f) { canvas.drawLine(x, 0f, x + h * .24f, h, p); x += step }
        var y = 20f * d; while (y < h) { canvas.drawLine(0f, y, w, y, p); y += step }
        // The scan position cycles through the full height about every 18 s (1/0.055), and at t =
        // 2.5 it sits at 0.2575 of the height.
        val scanY = (((t * .055f + .12f) % 1f) * h)
        p.shader = LinearGradient(0f, scanY - 70f * d, 0f, scanY + 70f * d, intArrayOf(0, if (day) 0x262F64D4 else 0x5566D9EF, 0), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, scanY - 70f * d, 2f * d, scanY + 70f * d, p)
        p.shader = null
    }
}
