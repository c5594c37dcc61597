package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

/** Seven bars of completed sessions, oldest first, scaled to the largest value. */
class ActivityBars(context: Context, values: List<Int>, private val day: Boolean) : View(context) {
    // Missing days count as 0 and extra ones are dropped, so there are always seven bars.
    private val values = List(7) { values.getOrElse(it) { 0 }.coerceAtLeast(0) }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val d = resources.displayMetrics.density

    init { contentDescription = this.values.joinToString(" ") }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); if (w <= 0f || h <= 0f) return
        val top = 18f * d; val bottom = h - 4f * d; val slot = w / 7f; val barWidth = slot * .56f
        val most = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        p.textAlign = Paint.Align.CENTER; p.textSize = 10f * d
        values.forEachIndexed { i, value ->
            val x = slot * i + (slot - barWidth) / 2f
            // An empty day keeps a 3 dp stub so the seven slots stay visible.
            val barTop = bottom - ((bottom - top) * value / most).coerceAtLeast(3f * d)
            box.set(x, barTop, x + barWidth, bottom)
            p.shader = if (value > 0) LinearGradient(0f, box.top, 0f, box.bottom, BlockenixStyle.cyan, BlockenixStyle.blue, Shader.TileMode.CLAMP) else null
            p.color = BlockenixStyle.stroke(day)
            c.drawRoundRect(box, 4f * d, 4f * d, p)
            p.shader = null; p.color = if (value > 0) BlockenixStyle.text(day) else BlockenixStyle.muted(day)
            c.drawText(value.toString(), x + barWidth / 2f, barTop - 4f * d, p)
        }
    }
}
