/*
 * Draws a rounded button background that looks raised: a darker slab sits below a gradient face,
 * and a gradient border outlines the face. Pressed and enabled states come in through
 * onStateChange. Pressing flattens the depth and shifts the face down, so it reads as pushed in.
 * Every size is a multiple of d.
 */
package com.ralledor.network

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class DepthButton(private val day: Boolean, private val primary: Boolean, private val danger: Boolean, private val violet: Boolean, private val d: Float) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var down = false
    private var enabled = true

    override fun draw(c: Canvas) {
        val b = bounds
        val r = 12 * d
        // The branches are checked in order, so disabled wins over danger, and danger wins over
        // primary.
        val base = when {
            !enabled -> BlockenixStyle.inset(day)
            danger -> if (day) 0xFFFFF1F4.toInt() else 0xFF3B2637.toInt()
            primary -> if (violet) 0xFF7756CB.toInt() else 0xFF3264D8.toInt()
            else -> BlockenixStyle.panel(day)
        }
        // Raised buttons get a thicker bottom edge; pressed or disabled ones sit flat
        val depth = if (down || !enabled) d else 3 * d
        // Pressing moves the face's top from 0.5d down to 2d.
        val o = RectF(b.left + d, b.top + d * if (down) 2f else 0.5f, b.right - d, b.bottom - depth)
        p.style = Paint.Style.FILL
        p.shader = null
        p.color = if (day && !primary) 0xFFC5D0E0.toInt() else mixColor(base, Color.BLACK, .35f)
        // The slab is the face rectangle shifted down by depth. It is drawn first so the face
        // covers all of it except the lower edge.
        c.drawRoundRect(o.left, o.top + depth, o.right, o.bottom + depth, r, r, p)

        // The highlight mix is .19 for primary buttons, including in day mode, then .80 for day
        // and .08 for night.
        p.shader = LinearGradient(0f, o.top, o.right, o.bottom, intArrayOf(mixColor(base, Color.WHITE, when { primary -> .19f; day -> .80f; else -> .08f }), base, mixColor(base, Color.BLACK, if (day && !primary) .02f else .16f)), floatArrayOf(0f, .42f, 1f), Shader.TileMode.CLAMP)
        c.drawRoundRect(o, r, r, p)
        p.shader = null

        p.style = Paint.Style.STROKE
        p.strokeWidth = d * .7f
        p.shader = LinearGradient(0f, o.top, 0f, o.bottom, intArrayOf(if (primary) 0x779AC4FF else if (day) 0xFFFFFFFF.toInt() else 0xFF455C7A.toInt(), if (primary) 0xFF2747A2.toInt() else BlockenixStyle.stroke(day)), null, Shader.TileMode.CLAMP)
        c.drawRoundRect(o, r, r, p)
        p.shader = null
    }

    override fun isStateful(): Boolean = true
    override fun onStateChange(state: IntArray): Boolean {
        // A missing state_enabled counts as disabled.
        val nextDown = state.contains(android.R.attr.state_pressed)
        val nextEnabled = state.contains(android.R.attr.state_enabled)
        // Returning false when nothing changed avoids a needless redraw.
        if (nextDown == down && nextEnabled == enabled) return false
        down = nextDown
        enabled = nextEnabled
        invalidateSelf()
        return true
    }

    /**
     * Alpha and color filters are ignored; the colors come only from the constructor flags and the
     * state.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The outline uses the face's 12*d corner radius, but it spans the full bounds.
     */
    override fun getOutline(outline: Outline) = outline.setRoundRect(bounds, 12 * d)
}
