/*
 * Paints a decorative space-scene background in layers, each drawn over the one before and scaled
 * to the view's current size: a diagonal sky gradient, a glowing planet disc, four tilted orbit
 * rings, a scatter of stars, and a fade across the left side. The day flag picks between two
 * palettes at every layer. One Paint is reused for every layer, so each shader is cleared after
 * its draw.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

internal class DashboardCosmos(context: Context, private val day: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val orbit = RectF()
    // Star positions as pairs of relative x, y coordinates
    private val stars = floatArrayOf(0.08f, 0.14f, 0.19f, 0.31f, 0.30f, 0.08f, 0.39f, 0.22f, 0.46f, 0.10f, 0.57f, 0.34f, 0.67f, 0.18f, 0.76f, 0.08f, 0.88f, 0.31f, 0.94f, 0.14f, 0.82f, 0.56f, 0.42f, 0.64f, 0.18f, 0.72f, 0.70f, 0.78f)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero, so nothing is drawn.
        if (w <= 0f || h <= 0f) return
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(0f, 0f, w, h, intArrayOf(if (day) 0xFFE8F4FF.toInt() else 0xFF061526.toInt(), if (day) 0xFFD4EAFC.toInt() else 0xFF102C4B.toInt(), if (day) 0xFFEFF8FF.toInt() else 0xFF06111F.toInt()), floatArrayOf(0f, 0.58f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        val cx = w * 0.80f
        val cy = h * 0.40f
        // The planet sits at 80% of the width and 40% of the height, with its radius set by height
        // alone.
        val r = h * 0.39f
        paint.shader = RadialGradient(cx - r * 0.25f, cy - r * 0.34f, r * 1.55f, intArrayOf(if (day) 0xFFB8EDFF.toInt() else 0xFF49BEE8.toInt(), if (day) 0xFF4678B4.toInt() else 0xFF174978.toInt(), if (day) 0x115C8CCB else 0x004FCFF0), floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r, paint)
        paint.shader = null

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = resources.displayMetrics.density * 0.8f
        paint.color = if (day) 0x445486C5 else 0x6644E7F2
        for (i in 0 until 4) {
            // Rings widen and thicken with i: i=0 gives half-axes of 1.15r by 0.36r, and i=3 gives
            // 1.63r by 0.57r.
            orbit.set(cx - r * (1.15f + i * 0.16f), cy - r * (0.36f + i * 0.07f), cx + r * (1.15f + i * 0.16f), cy + r * (0.36f + i * 0.07f))
            // Saving and restoring keeps each ring's rotation (-26, -19, -12 and -5 degrees) from
            // adding onto the next ring.
            canvas.save()
            canvas.rotate(-26f + i * 7f, cx, cy)
            canvas.drawOval(orbit, paint)
            canvas.restore()
        }

        paint.style = Paint.Style.FILL
        var index = 0
        while (index < stars.size) {
            // Only even indexes are visited, so index % 6 == 0 holds at 0, 6, 12, 18 and 24. That
            // draws 5 of the 14 stars larger.
            val size = resources.displayMetrics.density * if (index % 6 == 0) 2.1f else 1.15f
            paint.color = if (day) 0x77519FE4 else 0xCC6CF5FF.toInt()
            // Reading index + 1 relies on stars having an even length.
            canvas.drawCircle(stars[index] * w, stars[index + 1] * h, size, paint)
            index += 2
        }

        // The shader fades to transparent at 70% of the width, and CLAMP keeps everything to its
        // right clear. This layer softens the left part of the scene.
        paint.shader = LinearGradient(0f, 0f, w * 0.70f, 0f, intArrayOf(if (day) 0xDDF4FAFF.toInt() else 0xF8061526.toInt(), 0x00000000), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null
    }
}
