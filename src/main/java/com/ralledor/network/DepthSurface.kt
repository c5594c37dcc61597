/*
 * Paints a rounded panel background in three passes: a diagonal fill gradient, a gradient border,
 * then a thin inner highlight ring. Each pass reuses one Paint and one RectF. A scale unit derived
 * from the radius sets all stroke widths and insets.
 */
package com.ralledor.network

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class DepthSurface(
    private val day: Boolean,
    private val radius: Float,
    private val contrast: Boolean = false
) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    override fun draw(c: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // For example, radius 24 gives unit 1.5 (border 1.05, highlight 0.75, inset 2.25). Radius
        // 8 is clamped up to unit 1.
        val unit = (radius / 16f).coerceAtLeast(1f)
        // The half-pixel inset keeps the border stroke inside the bounds; at unit 1 its half-width
        // is 0.35.
        box.set(b.left + .5f, b.top + .5f, b.right - .5f, b.bottom - .5f)
        p.style = Paint.Style.FILL
        // The color set for the highlight in the previous draw also sets alpha. Resetting alpha to
        // 255 here stops that alpha from dimming this fill.
        p.alpha = 255
        p.shader = LinearGradient(
            0f,
            box.top,
            box.right,
            box.bottom,
            if (day) intArrayOf(0xFFFFFFFF.toInt(), 0xFFF9FBFF.toInt(), 0xFFEDF2F9.toInt())
            else intArrayOf(0xFF203049.toInt(), 0xFF142035.toInt(), 0xFF101A2B.toInt()),
            floatArrayOf(0f, .42f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawRoundRect(box, radius, radius, p)
        p.shader = null

        p.style = Paint.Style.STROKE
        p.strokeWidth = unit * .7f
        p.shader = LinearGradient(
            0f,
            box.top,
            box.right,
            box.bottom,
            when {
                // With contrast set, the border takes its colors from BlockenixStyle instead of
                // the fixed pair.
                contrast -> intArrayOf(
                    BlockenixStyle.text(day),
                    BlockenixStyle.stroke(day)
                )
                day -> intArrayOf(0xFFFFFFFF.toInt(), 0xFFCED9E9.toInt())
                else -> intArrayOf(0xFF486180.toInt(), 0xFF24374F.toInt())
            },
            null,
            Shader.TileMode.CLAMP
        )
        c.drawRoundRect(box, radius, radius, p)
        p.shader = null

        // Inner highlight line
        p.style = Paint.Style.STROKE
        p.strokeWidth = unit * .5f
        p.color = if (day) 0x99FFFFFF.toInt() else 0x223E6B99
        // This shrinks box in place; set() rebuilds it at the start of each draw.
        box.inset(unit * 1.5f, unit * 1.5f)
        // The inner radius is clamped so that a radius smaller than unit still gives a valid
        // corner.
        c.drawRoundRect(box, (radius - unit).coerceAtLeast(0f), (radius - unit).coerceAtLeast(0f), p)
    }

    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getOutline(outline: Outline) = outline.setRoundRect(bounds, radius)
}
