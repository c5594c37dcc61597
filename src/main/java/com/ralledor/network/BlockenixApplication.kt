/*
 * Counts started activities through lifecycle callbacks. When the count drops to zero, it posts a
 * Runnable on the main looper that calls lock on AppLockVault. A later start removes any pending
 * Runnable, and the Runnable checks the count again before locking.
 */
package com.ralledor.network

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/** Locks the app vault once no activity is started any more. */
class BlockenixApplication : Application(), Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    private var started = 0
    /**
     * Runs after the post, so a start that arrives first keeps the vault unlocked.
     */
    private val lock = Runnable { if (started == 0) AppLockVault.get(this).lock() }

    override fun onCreate() { super.onCreate(); registerActivityLifecycleCallbacks(this) }
    override fun onActivityStarted(activity: Activity) { started += 1; handler.removeCallbacks(lock) }
    override fun onActivityStopped(activity: Activity) {
        // The floor keeps an extra stop from driving the count below zero.
        started = (started - 1).coerceAtLeast(0)
        if (started == 0) handler.post(lock)
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
