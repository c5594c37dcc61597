/*
 * Draws the achievement card through AchievementRenderer on a fixed 720x1280 coordinate space,
 * scaled to fit and centered horizontally. Setting options triggers a redraw, and seconds() is
 * passed as the time argument.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas
import android.view.View

class AchievementPreview(
    context: Context,
    private val renderer: AchievementRenderer,
    reduced: Boolean
) : SecurityAnimatedView(context, reduced) {
    var options: AchievementOptions = AchievementOptions()
        set(value) {
            field = value
            invalidate()
        }

    init {
        contentDescription = "Nimbrel"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = View.MeasureSpec.getSize(widthMeasureSpec)
        // Cap the width and keep the 720x1280 proportions.
        val width = minOf(available, (390 * resources.displayMetrics.density).toInt())
        // Width takes all available space while height follows the capped width: density 2 and
        // 1080 available gives 780 and height 1386.
        setMeasuredDimension(available, (width * 1280f / 720f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // Fits the largest 720:1280 area into the view, so surplus width becomes equal side
        // margins.
        val targetWidth = minOf(width.toFloat(), height * 720f / 1280f)
        val saved = canvas.save()
        canvas.translate((width - targetWidth) / 2f, 0f)
        canvas.scale(targetWidth / 720f, targetWidth / 720f)
        renderer.draw(canvas, options, seconds())
        canvas.restoreToCount(saved)
    }
}
