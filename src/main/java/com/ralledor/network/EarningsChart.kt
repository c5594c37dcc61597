/*
 * Draws a seven-day earnings chart as a view. setSeries stores per-day totals and ad amounts, and
 * onDraw scales them against the largest plotted value. It renders either a running-total area
 * curve or, after setDaily(true), per-day pseudo-3D bars with the ad share overlaid. Taps and
 * performClick change the selected day, which the view highlights and reports through
 * onDaySelected. Touch handling uses the same horizontal insets as drawing, so a tapped x lands on
 * the day drawn there. A new series or a mode change clears the highlight, which puts the focus
 * marker back on the last day.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs

/** Lightweight vector chart for the earnings screen. */
class EarningsChart(
    context: Context,
    private val day: Boolean,
    private val locale: Locale = Locale.getDefault()
) : View(context) {
    /**
     * Receives the selected index after a tap or a performClick.
     */
    var onDaySelected: ((Int) -> Unit)? = null
    /**
     * When true, days are drawn as separate bars; when false, values are summed into a running
     * total and drawn as a curve.
     */
    private var daily = false
    /**
     * Stays false until the user picks a day. Until then onDraw focuses the last index and draws
     * no guide line.
     */
    private var showSelection = false
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Pixels per dp; every size below is written in dp and multiplied by this.
     */
    private val d = resources.displayMetrics.density
    /**
     * earned, ads and labels always hold seven entries, because setSeries rejects any other size.
     * onDraw indexes all three by the same position.
     */
    private var earned = LongArray(7)
    private var ads = LongArray(7)
    private var labels = List(7) { "—" }
    private var selected = 6
    private var downX = 0f
    private var downY = 0f

    init {
        isClickable = true
        isFocusable = true
    }

    fun setDaily(value: Boolean) {
        daily = value
        showSelection = false
        invalidate()
    }

    /**
     * Silently ignores input unless all three lists have exactly seven entries. Negative amounts
     * are clamped to zero, so [-5, 10] is stored as [0, 10].
     */
    fun setSeries(values: LongArray, adValues: LongArray, days: List<String>) {
        if (values.size != 7 || adValues.size != 7 || days.size != 7) return
        earned = values.map { it.coerceAtLeast(0L) }.toLongArray()
        ads = adValues.map { it.coerceAtLeast(0L) }.toLongArray()
        labels = days
        selected = values.lastIndex.coerceAtLeast(0)
        showSelection = false
        invalidate()
    }

    override fun performClick(): Boolean {
        super.performClick()
        // Steps to the next day and wraps from 6 back to 0. The coerceAtLeast guard keeps the
        // modulus from ever being zero.
        selected = (selected + 1) % earned.size.coerceAtLeast(1)
        showSelection = true
        onDaySelected?.invoke(selected)
        invalidate()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning true here is what lets the view receive the MOVE and UP events that
            // follow.
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Reports the move as unhandled once the finger has gone more than 8dp vertically
                // and further vertically than horizontally. For example, with d=2, dy=20 and dx=5,
                // both tests pass and the call returns false.
                return !(abs(event.y - downY) > 8 * d && abs(event.y - downY) > abs(event.x - downX))
            }
            MotionEvent.ACTION_UP -> {
                // A release more than 12dp below or above the press point is not treated as a tap,
                // so the selection stays unchanged.
                if (abs(event.y - downY) > 12 * d) return false
                // These insets must match seriesLeft and seriesRight in onDraw. In daily mode that
                // is 34+14=48dp on the left and 18+4=22dp on the right; otherwise it is 34dp and
                // 18dp.
                val left = (if (daily) 48 else 34) * d
                val right = width - (if (daily) 22 else 18) * d
                selected = AccountRules.nearestDay(event.x, left, (right - left).coerceAtLeast(1f), earned.size)
                showSelection = true
                // Calls super rather than this.performClick, so the click is reported without also
                // advancing the selection.
                super.performClick()
                onDaySelected?.invoke(selected)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(c: Canvas) {
        // Each segment puts both control points at the midpoint x, at the start and end heights,
        // so the curve is flat at every data point. An empty list yields only a moveTo at the
        // baseline.
        fun curve(left: Float, bottom: Float, step: Float, values: List<Float>): Path {
            val pathValue = Path()
            pathValue.moveTo(left, values.firstOrNull() ?: bottom)
            for (i in 1 until values.size) {
                val x1 = left + step * (i - 1)
                val x2 = left + step * i
                pathValue.cubicTo((x1 + x2) / 2f, values[i - 1], (x1 + x2) / 2f, values[i], x2, values[i])
            }
            return pathValue
        }

        val left = 34 * d
        val right = width - 18 * d
        val top = 14 * d
        val bottom = height - 27 * d
        // A view too small to hold the margins draws nothing.
        if (right <= left || bottom <= top) return
        // Daily bars are inset so the outer bars don't touch the axis edges.
        val seriesLeft = left + if (daily) 14 * d else 0f
        val seriesRight = right - if (daily) 4 * d else 0f
        // Seven points give six gaps; the divisor is kept at least 1.
        val step = (seriesRight - seriesLeft) / (earned.size - 1).coerceAtLeast(1)
        var cumulative = 0L
        var adCumulative = 0L
        // In daily mode each point is that day's earned plus ads; otherwise it is the running sum.
        // For earned [1,2] and ads [0,1], daily gives [1,3] and cumulative gives [1,4].
        val totalPoints = earned.mapIndexed { index, amount ->
            cumulative += amount + ads[index]
            if (daily) amount + ads[index] else cumulative
        }
        val adPoints = ads.map { amount ->
            adCumulative += amount
            if (daily) amount else adCumulative
        }
        // Held at least 1 so an all-zero series does not divide by zero.
        val peak = totalPoints.maxOrNull()?.coerceAtLeast(1L) ?: 1L
        // Maps a value to a y position: 0 sits on bottom and peak on top. With top=28, bottom=228
        // and half the peak, y is 128.
        val ys = totalPoints.map { bottom - (bottom - top) * it / peak }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 0.6f * d
        p.color = if (day) 0xFFDDE4EF.toInt() else 0xFF223047.toInt()
        // Four gridlines at 0, 1/3, 2/3 and all of the height, labelled from peak down to zero.
        for (i in 0..3) {
            val y = top + (bottom - top) * i / 3f
            p.style = Paint.Style.STROKE
            p.strokeWidth = 0.6f * d
            p.color = BlockenixStyle.stroke(day)
            c.drawLine(left, y, right, y, p)
            p.style = Paint.Style.FILL
            p.textAlign = Paint.Align.RIGHT
            p.textSize = 8 * d
            p.color = BlockenixStyle.muted(day)
            // The label is the gridline's value divided by 100. With peak 300000, i=1 gives 2000,
            // shown as "2k"; i=3 gives 0, shown as "0.00".
            val tick = peak * (3 - i) / 300.0
            val labelValue = if (tick >= 1000.0) {
                "%.0fk".format(locale, tick / 1000)
            } else if (tick < 10.0) {
                "%.2f".format(locale, tick)
            } else {
                "%.0f".format(locale, tick)
            }
            c.drawText(labelValue, left - 6 * d, y + 3 * d, p)
        }
        val line = curve(left, bottom, step, ys)
        if (daily) {
            // The cap of 26% of step keeps neighbouring bars apart. At step 40px the half width is
            // at most 10.4px.
            val barHalfWidth = (13 * d).coerceAtMost(step * 0.26f)
            val depth = 3 * d
            for (i in totalPoints.indices) {
                val x = seriesLeft + step * i
                val totalY = ys[i]
                // Ads use the same scale as totals. Since earnings are clamped non-negative, the
                // ad bar is never taller than its total bar.
                val adY = bottom - (bottom - top) * adPoints[i] / peak
                if (totalPoints[i] > 0L) {
                    p.style = Paint.Style.FILL
                    // The shader overrides the paint colour while set, so it is cleared right
                    // after the bar. Otherwise later fills would reuse it.
                    p.shader = LinearGradient(
                        x - barHalfWidth,
                        totalY,
                        x + barHalfWidth,
                        bottom,
                        intArrayOf(
                            if (day) 0xFF437AF1.toInt() else 0xFF66D9EF.toInt(),
                            0xFF3761D1.toInt()
                        ),
                        null,
                        Shader.TileMode.CLAMP
                    )
                    c.drawRect(x - barHalfWidth, totalY, x + barHalfWidth, bottom, p)
                    p.shader = null
                    if (adPoints[i] > 0L) {
                        p.color = if (day) 0xFF8A6CDC.toInt() else 0xFFA99BFF.toInt()
                        c.drawRect(x - barHalfWidth, adY, x + barHalfWidth, bottom, p)
                    }
                    // Right side face: a parallelogram shifted up and right by depth.
                    p.color = if (day) 0xFF274B9E.toInt() else 0xFF295A91.toInt()
                    path.reset()
                    path.moveTo(x + barHalfWidth, totalY)
                    path.lineTo(x + barHalfWidth + depth, totalY - depth)
                    path.lineTo(x + barHalfWidth + depth, bottom - depth)
                    path.lineTo(x + barHalfWidth, bottom)
                    path.close()
                    c.drawPath(path, p)
                    // Top face, joining the bar's top edge to the shifted side.
                    p.color = if (day) 0xFF83ACFF.toInt() else 0xFFB4F1FF.toInt()
                    path.reset()
                    path.moveTo(x - barHalfWidth, totalY)
                    path.lineTo(x - barHalfWidth + depth, totalY - depth)
                    path.lineTo(x + barHalfWidth + depth, totalY - depth)
                    path.lineTo(x + barHalfWidth, totalY)
                    path.close()
                    c.drawPath(path, p)
                } else {
                    p.style = Paint.Style.FILL
                    p.color = BlockenixStyle.stroke(day)
                    // A day with a zero total gets only a small dot on the baseline.
                    c.drawCircle(x, bottom, 1.5f * d, p)
                }
            }
        } else {
            // Closes the curve down to the baseline at both ends to form the shaded area under it.
            val fill = Path(line).apply { lineTo(right, bottom); lineTo(left, bottom); close() }
            p.style = Paint.Style.FILL
            p.shader = LinearGradient(
                0f,
                top,
                0f,
                bottom,
                intArrayOf(
                    if (day) 0x3D4D7CFE else 0x534D7CFE,
                    0x004D7CFE
                ),
                null,
                Shader.TileMode.CLAMP
            )
            c.drawPath(fill, p)
            p.shader = null
            p.style = Paint.Style.STROKE
            p.strokeWidth = 2.2f * d
            p.color = if (day) 0xFF3863D9.toInt() else 0xFF66D9EF.toInt()
            c.drawPath(line, p)
            p.strokeWidth = 1.3f * d
            p.color = if (day) 0xFF8770DF.toInt() else 0xFFA99BFF.toInt()
            // The ad curve uses the same peak as the total curve, so it always lies on or below
            // it.
            c.drawPath(curve(left, bottom, step, adPoints.map { bottom - (bottom - top) * it / peak }), p)
        }
        // With no user selection, the focus is on the last day, index 6.
        val focusIndex = if (showSelection) selected else totalPoints.lastIndex
        val focusX = seriesLeft + step * focusIndex
        if (showSelection) {
            p.strokeWidth = d
            p.color = BlockenixStyle.muted(day)
            c.drawLine(focusX, top, focusX, bottom, p)
        }
        p.style = Paint.Style.FILL
        p.color = if (day) 0xFF3863D9.toInt() else 0xFF66D9EF.toInt()
        // ys holds total heights, so in daily mode the marker sits on the top of the bar.
        c.drawCircle(focusX, ys[focusIndex], 3.2f * d, p)
        p.textSize = 9 * d
        p.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        labels.forEachIndexed { i, label ->
            p.color = if (showSelection && i == selected) BlockenixStyle.text(day) else BlockenixStyle.muted(day)
            // Edge labels align inward so they stay inside the view; the rest are centred under
            // their point.
            p.textAlign = when (i) {
                0 -> Paint.Align.LEFT
                labels.lastIndex -> Paint.Align.RIGHT
                else -> Paint.Align.CENTER
            }
            // Placed 21dp below the baseline, inside the 27dp bottom margin.
            c.drawText(label, seriesLeft + step * i, bottom + 21 * d, p)
        }
    }

}
