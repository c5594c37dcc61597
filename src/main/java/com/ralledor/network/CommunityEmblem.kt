/*
 * Draws a round badge: a radial-gradient disc, a rim whose colour depends on level, an optional
 * faint halo, then a line icon chosen by kind. kind is matched against code, bolt, leaf, people
 * and orbit, and any other value gets a star. Every icon coordinate is a fraction of r, so the
 * icons scale with the view. The paint stays in stroke style after the rim, so even closed paths
 * are drawn as outlines.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Round emblem with an icon picked by [kind]; [level] sets the rim colour and halo. */
class CommunityEmblem(context: Context, private val kind: String, private val accent: Int,
    private val day: Boolean, private val level: Int = 1) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        // r is 43% of the smaller side, and the icon stroke s is 6.5% of r.
        val cx = width / 2f; val cy = height / 2f; val r = min(width, height) * .43f; val s = r * .065f
        val dens = resources.displayMetrics.density

        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx - r * .30f, cy - r * .5f, r * 2f,
            intArrayOf(if (day) 0xFFFFFFFF.toInt() else 0xFF364B69.toInt(), BlockenixStyle.panel(day)), null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = dens * 1.5f
        // Level 5 and up gets one rim colour and levels 3 and 4 another. Levels 2 and below use
        // accent.
        p.color = when { level >= 5 -> 0xFFE1BD70.toInt(); level >= 3 -> 0xFFB9C9E0.toInt(); else -> accent }
        c.drawCircle(cx, cy, r, p)
        // From level 2, a second ring 3dp outside the rim is drawn at alpha 70 of 255. Alpha is
        // then set back to full before the icon.
        if (level >= 2) { p.alpha = 70; c.drawCircle(cx, cy, r + dens * 3f, p); p.alpha = 255 }

        // The icon is blue by day and accent otherwise. Round caps and joins soften line ends and
        // path corners.
        p.color = if (day) BlockenixStyle.blue else accent; p.strokeWidth = s; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        when (kind) {
            "code" -> { c.drawLine(cx - r * .30f, cy - r * .30f, cx - r * .60f, cy, p); c.drawLine(cx - r * .60f, cy, cx - r * .30f, cy + r * .30f, p)
                c.drawLine(cx + r * .30f, cy - r * .30f, cx + r * .60f, cy, p); c.drawLine(cx + r * .60f, cy, cx + r * .30f, cy + r * .30f, p)
                c.drawLine(cx + r * .10f, cy - r * .43f, cx - r * .10f, cy + r * .43f, p) }
            "bolt" -> { val path = Path(); path.moveTo(cx + r * .12f, cy - r * .62f); path.lineTo(cx - r * .40f, cy + r * .06f); path.lineTo(cx, cy + r * .06f)
                path.lineTo(cx - r * .12f, cy + r * .62f); path.lineTo(cx + r * .43f, cy - r * .08f); path.lineTo(cx, cy - r * .08f); path.close(); c.drawPath(path, p) }
            "leaf" -> { val path = Path(); path.moveTo(cx - r * .50f, cy + r * .50f); path.cubicTo(cx - r * .75f, cy - r * .40f, cx + r * .15f, cy - r * .70f, cx + r * .55f, cy - r * .55f)
                path.cubicTo(cx + r * .80f, cy + r * .30f, cx + r * .20f, cy + r * .65f, cx - r * .50f, cy + r * .50f); c.drawPath(path, p)
                c.drawLine(cx - r * .48f, cy + r * .48f, cx + r * .27f, cy - r * .27f, p) }
            "people" -> { c.drawCircle(cx, cy - r * .23f, r * .20f, p); c.drawArc(cx - r * .40f, cy + r * .05f, cx + r * .40f, cy + r * .70f, 180f, 180f, false, p)
                c.drawCircle(cx - r * .48f, cy - r * .09f, r * .13f, p); c.drawCircle(cx + r * .48f, cy - r * .09f, r * .13f, p) }
            "orbit" -> { c.drawCircle(cx, cy, r * .20f, p); c.save(); c.rotate(-32f, cx, cy); c.drawOval(cx - r * .72f, cy - r * .29f, cx + r * .72f, cy + r * .29f, p); c.restore() }
            // Any other kind gets a five-pointed star.
            else -> { val path = Path(); repeat(10) { i -> val a = -Math.PI / 2 + i * Math.PI / 5
                val rr = if (i % 2 == 0) r * 0.62 else r * 0.27; val x = cx + (cos(a) * rr).toFloat(); val y = cy + (sin(a) * rr).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }; path.close(); c.drawPath(path, p) }
        }
    }
}
