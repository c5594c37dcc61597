/*
 * Sizes itself to the full offered width and a height resolved from 186dp against the spec, then
 * on each onDraw renders the renderer scene using seconds() as time.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Canvas

class SecuritySceneView(
    context: Context,
    private val day: Boolean,
    reduced: Boolean
) : SecurityAnimatedView(context, reduced) {
    private val renderer = SecuritySceneRenderer()
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((186 * resources.displayMetrics.density).toInt(), heightMeasureSpec))
    }
    override fun onDraw(canvas: Canvas) = renderer.draw(canvas, width.toFloat(), height.toFloat(), day, seconds())
}
