/*
 * Draws a square line icon for a PIN key on a 26-unit grid scaled to the drawable's bounds. With
 * fingerprint set, it draws nested arcs and curves; otherwise it draws an outline pointing left
 * with a cross inside.
 */
package com.ralledor.network

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

internal class PinKeyGlyph(
    private val fingerprint: Boolean,
    color: Int,
    private val density: Float
) : Drawable() {
    /**
     * The stroke width is in grid units, so it scales with the icon.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.65f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Uses the shorter side so the icon stays square and centred in non-square bounds.
        val size = min(bounds.width(), bounds.height()).toFloat()
        val save = canvas.save()
        canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f)
        // One grid unit becomes size/26 pixels.
        canvas.scale(size / 26f, size / 26f)
        val path = Path()
        if (fingerprint) {
            path.moveTo(4f, 11f)
            path.cubicTo(4f, 1f, 22f, 1f, 22f, 11f)
            path.moveTo(7f, 18f)
            path.cubicTo(9f, 14f, 6f, 7f, 13f, 7f)
            path.cubicTo(20f, 7f, 17f, 14f, 20f, 18f)
            path.moveTo(10f, 22f)
            path.cubicTo(15f, 17f, 8f, 10f, 13f, 10f)
            path.cubicTo(17f, 10f, 12f, 18f, 17f, 22f)
            path.moveTo(4f, 15f)
            path.lineTo(4f, 18f)
            path.moveTo(22f, 14f)
            path.lineTo(22f, 16f)
        } else {
            // A closed outline whose left edge comes to a point at (2,13), followed by two
            // diagonals forming the cross.
            path.moveTo(9f, 6f)
            path.lineTo(23f, 6f)
            path.lineTo(23f, 20f)
            path.lineTo(9f, 20f)
            path.lineTo(2f, 13f)
            path.close()
            path.moveTo(12f, 10f)
            path.lineTo(18f, 16f)
            path.moveTo(18f, 10f)
            path.lineTo(12f, 16f)
        }
        canvas.drawPath(path, paint)
        // Undoes the translate and scale so the caller's canvas is left unchanged.
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The default size is 26dp, matching the grid.
     */
    override fun getIntrinsicWidth(): Int = (26 * density).toInt()
    override fun getIntrinsicHeight(): Int = (26 * density).toInt()
}
