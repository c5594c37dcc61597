/*
 * Paints a coin-shaped token in onDraw as back-to-front layers, each covering the ones before it.
 * One Paint and one Path serve every layer, so each step sets the shader, style, width, colour or
 * cap it needs, and onDraw starts by restoring the fields the last frame left changed. Geometry
 * scales from r, 40% of the shorter side, and stroke widths follow screen density.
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
import kotlin.math.cos
import kotlin.math.sin

/**
 * A token drawn as a coin: a soft ground shadow, a striped rim offset behind the face, a shaded
 * face with a recessed centre, and an emblem picked from the hash of [key].
 */
class TokenSeal(context: Context, private val key: String, private val accent: Int, private val day: Boolean) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val density = resources.displayMetrics.density

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f - density
        // Example: a 100×80 px view at density 2 gives r = 32 and cy = 38, so the shadow's bottom
        // at cy + 1.2r = 76.4 stays inside the view.
        val r = minOf(width, height) * .40f
        p.style = Paint.Style.FILL
        // The paint's alpha also scales shader output, and the previous frame's last colour left
        // it lowered, so it is restored before the shadow gradient.
        p.alpha = 255
        p.strokeCap = Paint.Cap.BUTT
        p.strokeJoin = Paint.Join.MITER

        // Ground shadow below the coin. Drawn first so the coin sits over the soft edge.
        p.shader = RadialGradient(
            cx, cy + r * .7f, r * 1.2f,
            intArrayOf(if (day) 0x33374967 else 0x99000000.toInt(), 0x00000000), null, Shader.TileMode.CLAMP,
        )
        c.drawOval(
            cx - r * 1.2f, cy + r * .45f,
            cx + r * 1.2f, cy + r * 1.2f, p,
        )
        // A shader overrides the paint colour, so it is cleared after each gradient layer before
        // plain colours are used.
        p.shader = null

        val face = RectF(cx - r, cy - r * .95f, cx + r, cy + r * .95f)

        // Raised rim first, offset down-right so it shows as the coin's edge behind the face.
        val rim = RectF(face)
        // The rim sticks out below and right of the face by 0.08r and 0.17r; with r = 32 that is
        // about 2.6 and 5.4 px.
        rim.offset(r * .08f, r * .17f)
        p.shader = LinearGradient(
            rim.left, 0f, rim.right, 0f,
            intArrayOf(0xFF16263F.toInt(), mixColor(accent, 0xFFFFFFFF.toInt(), .4f), 0xFF243B59.toInt(), 0xFF060E1B.toInt()),
            floatArrayOf(0f, .38f, .63f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawOval(rim, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = density * .6f
        // Sixteen ticks from 12° to 162° in 10° steps; with y pointing down they sit on the face's
        // lower edge, each following the rim offset to join face and rim.
        for (i in 0 until 16) {
            val angle = Math.toRadians((12 + i * 10).toDouble())
            val startX = cx + cos(angle).toFloat() * r
            val startY = cy + sin(angle).toFloat() * r * .95f
            p.color = if (i % 2 == 0) 0x995F86AD.toInt() else 0xFF15253C.toInt()
            c.drawLine(startX, startY, startX + r * .08f, startY + r * .17f, p)
        }

        p.style = Paint.Style.FILL

        // Face shaded diagonally from the top-left to the bottom-right.
        p.shader = LinearGradient(
            face.left, face.top, face.right, face.bottom,
            intArrayOf(0xFFF0F7FF.toInt(), 0xFF7C93B2.toInt(), 0xFF263A55.toInt(), mixColor(accent, 0xFFFFFFFF.toInt(), .55f)),
            floatArrayOf(0f, .25f, .72f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawOval(face, p)
        p.shader = null

        val recessed = RectF(face)
        recessed.inset(r * .13f, r * .13f)
        p.shader = LinearGradient(
            recessed.left, recessed.top, recessed.right, recessed.bottom,
            intArrayOf(
                mixColor(accent, 0xFFFFFFFF.toInt(), .22f),
                mixColor(accent, 0xFF0D192D.toInt(), .66f),
                0xFF101C31.toInt(),
            ),
            null, Shader.TileMode.CLAMP,
        )
        c.drawOval(recessed, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = density * .5f
        p.color = 0x776EC9F3
        c.drawOval(recessed, p)
        p.color = 0x55B7D7FA
        // Measured clockwise from the positive x axis, 202° to 304° runs along the top of the face
        // as a faint highlight.
        c.drawArc(face, 202f, 102f, false, p)
        p.color = 0x1FFFFFFF
        // Three arcs, each a further 0.045r inside the recess, add faint grooves near its top.
        for (i in 1..3) {
            val inset = RectF(recessed)
            inset.inset(i * r * .045f, i * r * .045f)
            c.drawArc(inset, 195f, 110f, false, p)
        }
        p.color = mixColor(accent, 0xFFFFFFFF.toInt(), .73f)
        p.strokeWidth = density * 1.25f
        p.strokeCap = Paint.Cap.ROUND
        p.strokeJoin = Paint.Join.ROUND
        p.style = Paint.Style.STROKE
        val size = r * .48f
        // Emblem chosen from the key's hash.
        when ((key.hashCode() and 0x7fffffff) % 4) {
            0 -> {
                path.reset()
                // Seven points, the seventh repeating the first, trace a closed hexagon from the
                // top without close().
                for (i in 0..6) {
                    val angle = Math.toRadians(-90.0 + i * 60.0)
                    val x = cx + cos(angle).toFloat() * size
                    val y = cy + sin(angle).toFloat() * size
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                c.drawPath(path, p); c.drawCircle(cx, cy, size * .36f, p)
            }
            1 -> {
                c.drawCircle(cx, cy, size, p)
                // save and restore confine the -35° rotation to the tilted ring.
                c.save(); c.rotate(-35f, cx, cy)
                c.drawOval(cx - size * 1.2f, cy - size * .4f, cx + size * 1.2f, cy + size * .4f, p)
                c.restore()
                p.style = Paint.Style.FILL
                c.drawCircle(cx + size * .7f, cy - size * .7f, density * 2f, p)
            }
            2 -> {
                path.reset()
                path.moveTo(cx, cy - size); path.lineTo(cx + size * .8f, cy); path.lineTo(cx, cy + size); path.lineTo(cx - size * .8f, cy); path.close()
                c.drawPath(path, p); c.drawLine(cx, cy - size, cx, cy + size, p); c.drawLine(cx - size * .8f, cy, cx + size * .8f, cy, p)
            }
            else -> {
                for (i in 0..2) {
                    // Bars sit at -0.7, 0 and 0.7 size from the centre; only the middle one has
                    // full height.
                    val x = cx + (i - 1) * size * .7f
                    c.drawLine(x, cy - if (i == 1) size else size * .6f, x, cy + if (i == 1) size else size * .6f, p)
                }
                p.style = Paint.Style.FILL
                c.drawCircle(cx, cy, density * 2.8f, p)
            }
        }
    }
}
