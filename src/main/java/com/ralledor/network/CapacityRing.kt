/*
 * Draws a ring of at most 35 arc slots that fill clockwise from the top in proportion to count
 * over total, and prints count/total in the middle. Each slot is painted twice. The first copy is
 * darker or stroke-coloured and shifted slightly down. The second is a gradient arc in place on
 * top, which gives a raised edge.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/** Segmented ring showing [count] out of [total], with at most 35 segments. */
class CapacityRing(context: Context, private val count: Int, private val total: Int,
    private val day: Boolean) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val box = RectF()

    override fun onDraw(c: Canvas) {
        val size = min(width, height).toFloat()
        val inset = size * .13f
        box.set(width / 2f - size / 2f + inset, height / 2f - size / 2f + inset,
            width / 2f + size / 2f - inset, height / 2f + size / 2f - inset)
        p.style = Paint.Style.STROKE; p.strokeWidth = size * .095f; p.strokeCap = Paint.Cap.ROUND
        // Total 10 gives 10 slots of 36 degrees with a 9-degree gap, so each arc spans 27. Total
        // 100 caps at 35 slots, and a total of zero or less gives a single slot.
        val slots = total.coerceIn(1, 35); val seg = 360f / slots; val gap = minOf(10f, seg * .25f)
        // Integer division rounds down, so count 1 of 70 fills no slot. A count above total fills
        // every slot, and a negative count fills none.
        val filled = count * slots / total.coerceAtLeast(1)
        for (i in 0 until slots) {
            // A slot is filled when its index is below count scaled to the slots: with total 70,
            // count 35 fills half the ring.
            p.shader = null; p.color = if (i < filled) mixColor(BlockenixStyle.blue, 0xFF000000.toInt(), .35f) else BlockenixStyle.stroke(day)
            c.save(); c.translate(0f, size * .025f)
            // The half-gap offset centres each gap between neighbouring slots.
            c.drawArc(box, -90f + i * seg + gap / 2f, seg - gap, false, p); c.restore()

            p.shader = LinearGradient(0f, box.top, box.right, box.bottom, intArrayOf(
                if (i < filled) BlockenixStyle.cyan else mixColor(BlockenixStyle.stroke(day), 0xFFFFFFFF.toInt(), .15f),
                if (i < filled) BlockenixStyle.blue else BlockenixStyle.stroke(day)), null, Shader.TileMode.CLAMP)
            c.drawArc(box, -90f + i * seg + gap / 2f, seg - gap, false, p)
        }
        p.shader = null; p.style = Paint.Style.FILL; p.color = BlockenixStyle.text(day); p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); p.textSize = size * .25f
        // The label shows the raw count and total, not the capped slot numbers.
        c.drawText("$count/$total", width / 2f, height / 2f - (p.ascent() + p.descent()) / 2f, p)
    }
}
