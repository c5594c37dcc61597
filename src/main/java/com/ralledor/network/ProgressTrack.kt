/*
 * Draws a pill-shaped progress bar in three layers: a full-width rounded track in the theme's
 * stroke color, a gradient fill over the clamped fraction of the width, and a translucent
 * highlight over the top 35% of that fill. onSizeChanged rebuilds the gradient to span the current
 * width, and onDraw reuses it.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.math.roundToInt

class ProgressTrack(
    context: Context,
    private val day: Boolean,
    progress: Float,
) : View(context) {
    /**
     * Non-finite input such as NaN or infinity becomes 0, and any other value is clamped, so 1.4
     * draws a full bar and -0.2 draws only the track.
     */
    private val fraction = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fill: Shader? = null

    init {
        // Announced as a rounded percent, so 0.456 gives "46%".
        contentDescription = "${(fraction * 100).roundToInt()}%"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        fill = if (w > 0) {
            LinearGradient(
                0f,
                0f,
                w.toFloat(),
                0f,
                intArrayOf(0xFF4D7CFE.toInt(), 0xFF66D9EF.toInt()),
                null,
                Shader.TileMode.CLAMP,
            )
        } else {
            null
        }
    }

    override fun onDraw(c: Canvas) {
        val radius = height / 2f
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = BlockenixStyle.stroke(day)
        c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        if (fraction <= 0f) return
        // Setting the track color also set the paint's alpha, so alpha is reset here to keep the
        // gradient fill opaque.
        paint.alpha = 255
        paint.shader = fill
        c.drawRoundRect(0f, 0f, width * fraction, height.toFloat(), radius, radius, paint)
        paint.shader = null
        paint.color = if (day) 0x55FFFFFF else 0x447CE7F8
        c.drawRoundRect(0f, 0f, width * fraction, height * .35f, radius, radius, paint)
    }
}
