package com.ralledor.network

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * The recessed track of a depth ring: a shadow offset below, the track itself and a thin inner
 * highlight. [value] (0..1) fills that share of the track from 12 o'clock in the accent colour.
 */
class DepthRingRenderer {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    fun draw(c: Canvas, cx: Float, cy: Float, r: Float, value: Float, day: Boolean, density: Float) {
        if (r <= 0f) return
        box.set(cx - r, cy - r, cx + r, cy + r)
        p.shader = null; p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.BUTT; p.strokeWidth = r * .14f
        // The shadow sits 2 dp lower, so the track reads as pressed into the panel.
        p.color = mixColor(BlockenixStyle.stroke(day), 0xFF000000.toInt(), if (day) .12f else .35f)
        c.save(); c.translate(0f, 2f * density); c.drawOval(box, p); c.restore()
        p.color = BlockenixStyle.inset(day); c.drawOval(box, p)
        val fraction = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
        if (fraction > 0f) { p.color = BlockenixStyle.accent(day); c.drawArc(box, -90f, fraction * 360f, false, p) }
        p.strokeWidth = density * .8f; p.color = mixColor(BlockenixStyle.stroke(day), 0xFFFFFFFF.toInt(), if (day) .6f else .1f)
        val inner = r - r * .07f
        c.drawCircle(cx, cy, inner, p)
    }
}
