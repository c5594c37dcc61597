/*
 * Paints a coin from layered ovals and gradients, with a drawable centred on its face. All drawing
 * happens inside one save and restore that squashes the canvas vertically about the centre, so the
 * circles come out flattened. The layers go in this order: a soft glow beneath, a side offset
 * downward, then the face with its rim stroke. After that come an inset inner face with an outline
 * and two highlight arcs, and finally the mark.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

/** Vector coin drawn with the app mark in its centre. */
class BlockenixCoinView(context: Context, private val day: Boolean) : View(context) {
    /**
     * oval and path are fields that each draw changes in place rather than replacing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val density = resources.displayMetrics.density
    private val oval = RectF(); private val path = Path()
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    private fun polygon(c: Canvas, color: Int, vararg points: Float) {
        path.reset(); path.moveTo(points[0], points[1])
        for (i in 2 until points.size step 2) path.lineTo(points[i], points[i + 1]); path.close()
        p.shader = null; p.style = Paint.Style.FILL; p.color = color; c.drawPath(path, p)
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f - density * 2f
        // The radius is 39% of the smaller side. A zero size returns before anything is drawn.
        val r = min(width, height) * .39f
        if (r <= 0f) return

        c.save()
        // Height is scaled to 84% about the centre, so every later shape and the mark are
        // flattened alike.
        c.scale(1f, .84f, cx, cy)
        p.style = Paint.Style.FILL; p.shader = RadialGradient(cx, cy + r * .80f, r * 1.45f,
            intArrayOf(0x9956B7D4.toInt(), 0x4447C9D9, 0x00000000), null, Shader.TileMode.CLAMP)
        // The glow oval is 1.35r to each side and runs from 0.25r above the centre to 1.55r below
        // it.
        c.drawOval(cx - r * 1.35f, cy - r * .25f, cx + r * 1.35f, cy + r * 1.55f, p); p.shader = null

        oval.set(cx - r, cy - r, cx + r, cy + r)
        // This copy is moved 6dp down, so only its lower edge shows beneath the face as the coin's
        // thickness.
        val side = RectF(oval).also { it.offset(0f, density * 6f) }
        p.shader = LinearGradient(side.left, side.top, side.right, side.bottom,
            intArrayOf(0xFF071326.toInt(), 0xFF42DDE2.toInt(), 0xFF165878.toInt(), 0xFF061020.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawOval(side, p); p.shader = null

        p.shader = LinearGradient(oval.left, oval.top, oval.right, oval.bottom,
            intArrayOf(0xFFB8F8FF.toInt(), 0xFF2C9DAF.toInt(), 0xFF102B48.toInt(), 0xFF5CE4E7.toInt(), 0xFF142943.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawOval(oval, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = density * 1.2f; p.color = 0xFFD5FBFF.toInt()
        c.drawOval(oval, p)

        // The shared oval shrinks in place by 11.5% of r on each side. With r 100 the inner radius
        // is 88.5, and every later stroke and arc uses it.
        oval.inset(r * .115f, r * .115f); p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx - r * .32f, cy - r * .42f, r * 1.35f,
            intArrayOf(if (day) 0xFF143C55.toInt() else 0xFF102B45.toInt(), 0xFF07182B.toInt(), 0xFF06111F.toInt()),
            null, Shader.TileMode.CLAMP)
        c.drawOval(oval, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = density * .9f; p.color = 0x9969E8EE.toInt()
        c.drawOval(oval, p)
        p.strokeWidth = density * 1.5f; p.color = 0xCCB9FBFF.toInt()
        // Angles run clockwise from three o'clock, so this highlight spans the upper left.
        c.drawArc(oval, 205f, 92f, false, p)
        p.color = 0x885FDDE9.toInt(); p.strokeWidth = density * .7f
        // A further inset copy keeps the inner oval itself unchanged.
        c.drawArc(RectF(oval).also { it.inset(r * .075f, r * .075f) }, 28f, 105f, false, p)

        // The mark is 0.88r square, and its bounds are truncated to whole pixels.
        val s = r * .88f
        context.getDrawable(R.drawable.ic_blockenix_mark)?.apply {
            setBounds((cx - s / 2f).toInt(), (cy - s / 2f).toInt(), (cx + s / 2f).toInt(), (cy + s / 2f).toInt()); draw(c)
        }
        // Restoring here also undoes the scale for the next draw.
        c.restore()
    }
}
