/*
 * Base view that runs a repaint loop for animated scenes and gives subclasses a playback time in
 * seconds. A main-thread runnable invalidates every 42 ms while the view is on screen and only
 * rechecks every 250 ms while it is hidden. setRunning and every lifecycle and visibility callback
 * go through updateClock, which starts or stops the loop. updateClock also banks the time already
 * run, so the clock pauses instead of resetting.
 */
package com.ralledor.network

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View

abstract class SecurityAnimatedView(
    context: Context,
    private val reduced: Boolean,
) : View(context) {

    private val handler = Handler(Looper.getMainLooper())
    private val visibleBox = Rect()
    private var permitted = true
    private var attached = false
    private var running = false
    private var clock = 0L
    private var elapsed = 0L

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Reposts itself until running is false, and removeCallbacks in updateClock also drops any
     * post that is still pending.
     */
    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            val visible = getGlobalVisibleRect(visibleBox)
            if (visible) invalidate()
            handler.postDelayed(this, if (visible) 42L else 250L)
        }
    }

    fun setRunning(value: Boolean) {
        permitted = value
        updateClock()
    }

    private fun updateClock() {
        // The loop runs only when the view is attached, permitted by the caller, shown in a
        // visible window and not reduced. Battery saver must also be off and the system animator
        // scale above zero.
        val next = attached && permitted &&
            windowVisibility == VISIBLE && isShown &&
            !reduced &&
            !(context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode &&
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        if (next == running) return
        if (next) {
            clock = SystemClock.elapsedRealtime()
            running = true
            handler.post(frame)
        } else {
            // Adds the run that just ended to elapsed, clamped at zero so a negative difference
            // can never shrink the total.
            elapsed += (SystemClock.elapsedRealtime() - clock).coerceAtLeast(0L)
            running = false
            handler.removeCallbacks(frame)
        }
        invalidate()
    }

    // Without motion (or before the first run) the scene is shown frozen at 2.5 seconds.
    protected fun seconds(): Float =
        if (reduced || (!running && elapsed == 0L)) 2.5f
        else (elapsed + (if (running) SystemClock.elapsedRealtime() - clock else 0L)) / 1_000f

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updateClock()
    }

    override fun onDetachedFromWindow() {
        // Cleared before updateClock, so the loop stops and its pending post is removed before the
        // base class detaches.
        attached = false
        updateClock()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility); updateClock()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility); updateClock()
    }
}
