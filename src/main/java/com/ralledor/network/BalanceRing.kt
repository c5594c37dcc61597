/*
 * Draws a ring whose arcs split a total into three non-negative parts and prints the first part's
 * share as a whole percentage in the centre. setBalances stores the parts and invalidates the
 * view. onDraw first lets DepthRingRenderer draw at the same centre and radius. It then stacks the
 * arcs clockwise from the top and draws the label last.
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
import kotlin.math.roundToInt

/** Depth ring split into transferable, locked and pending balance segments. */
class BalanceRing(context: Context, private val day: Boolean) : View(context) {
    /**
     * setBalances clamps all three to zero or more, so no arc in onDraw gets a negative sweep.
     */
    private var sendable = 0L; private var locked = 0L; private var pending = 0L
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = DepthRingRenderer()
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    fun setBalances(transferable: Long, adLocked: Long, total: Long) {
        sendable = transferable.coerceAtLeast(0); locked = adLocked.coerceAtLeast(0)
        // Pending is whatever total leaves after the other two, floored at zero. Total 100 with 60
        // and 30 gives 10. Total 80 with the same parts gives 0, so the ring then splits 90
        // instead of 80.
        pending = (total - sendable - locked).coerceAtLeast(0); invalidate()
    }
    override fun onDraw(c: Canvas) {
        // The centre sits 2% of the smaller side above the middle.
        val size = min(width, height).toFloat(); val cx = width / 2f; val cy = height / 2f - size * .02f
        val r = size * .38f; val total = sendable.toDouble() + locked + pending
        val sendableShare = if (total > 0.0) (sendable / total).toFloat() else 0f
        ring.draw(c, cx, cy, r, 0f, day, resources.displayMetrics.density)
        val box = RectF(cx - r, cy - r, cx + r, cy + r); p.style = Paint.Style.STROKE
        p.strokeWidth = r * .14f; p.strokeCap = Paint.Cap.BUTT
        if (total > 0.0) {
            var start = -90f
            listOf(sendable to intArrayOf(0xFF66D9EF.toInt(), 0xFF4D7CFE.toInt()),
                locked to intArrayOf(0xFFD1C5FF.toInt(), 0xFF7E66CE.toInt()),
                pending to intArrayOf(0xFFFFDF9F.toInt(), 0xFFBF8640.toInt())).forEach { segment ->
                val sweep = (segment.first / total * 360).toFloat()
                p.shader = LinearGradient(box.left, box.top, box.right, box.bottom, segment.second, null, Shader.TileMode.CLAMP)
                // A zero part draws nothing and leaves start where it was.
                if (sweep > 0f) c.drawArc(box, start, sweep, false, p); start += sweep
            }
        }
        p.shader = null; p.style = Paint.Style.FILL; p.color = BlockenixStyle.text(day)
        p.textAlign = Paint.Align.CENTER; p.textSize = size * .19f
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // A zero total shows a dash instead of a percentage. Subtracting half of ascent plus
        // descent centres the glyphs vertically on cy.
        c.drawText(if (total > 0.0) "${(sendableShare * 100).roundToInt()}%" else "\u2014", cx,
            cy - (p.ascent() + p.descent()) / 2f, p)
    }
}
