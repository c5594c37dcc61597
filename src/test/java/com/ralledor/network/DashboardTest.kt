/*
 * Robolectric tests that drive MainActivity against the test server from AppTestSupport. They
 * cover the first dashboard render, the session countdown and its alarm, server refusals, ad
 * rewards and the earnings chart, the session-end notification, and the weekly card hand-off. Each
 * UI test starts a fresh activity through launch() before it clicks or reads anything. Views are
 * found by their visible text or type rather than by id, so the assertions depend on the exact
 * on-screen strings.
 */
package com.ralledor.network

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.AdError
import java.io.IOException
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTestSupport() {
    /**
     * setup() runs create, start and resume, and waiting for "Level 1" keeps every test from
     * acting before the first dashboard data has been drawn.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitFor(it, "Level 1") }

    @Test
    fun profileShowsAFreshAccount() {
        val activity = launch()
        assertTrue(has(activity, "user_"))
        assertTrue(has(activity, "0.00 BLX"))
        // Only the presence of both custom views in the window's tree is checked, not what they
        // draw.
        assertTrue(views(activity.window.decorView).any { it is BalanceRing } && views(activity.window.decorView).any { it is TokenSeal })
    }

    @Test
    fun sessionCountsDownAndSetsTheAlarmOnTheLocalClock() {
        // The server clock runs an hour ahead; the alarm still falls 8 hours after now on this device.
        server.clock = { Instant.now().plus(Duration.ofHours(1)) }
        val activity = launch()
        click(activity, "Start the 8-hour session")
        // The pending amount shows the session has started; the regex below accepts 07 or 08 hours
        // because the clock can tick past a whole hour between start and read.
        waitFor(activity, "Pending: 10.00")
        assertTrue(texts(activity.window.decorView).any { it.matches(Regex("0[78]:[0-9]{2}:[0-9]{2}")) })
        // The !! fails the test at once if no alarm was scheduled.
        val alarm = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        assertNotNull(alarm)
        // The expected time comes from the device clock, so an alarm based on the server's shifted
        // clock would land an hour late and fall outside the 60-second tolerance.
        val expected = System.currentTimeMillis() + Duration.ofHours(8).toMillis()
        assertTrue("alarm at ${alarm.triggerAtTime}, expected near $expected", Math.abs(alarm.triggerAtTime - expected) < 60_000)
        // The alarm's pending intent must target SessionEndReceiver, the receiver whose
        // notification behaviour is tested below.
        assertEquals(SessionEndReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
    }

    @Test
    fun aRefusalCarriesTheServersWords() {
        val activity = launch()
        activity.api("sessions", "POST", null)
        // The first POST starts a session, so this second one must fail with an IOException whose
        // message is exactly the refusal text.
        val error = runCatching { activity.api("sessions", "POST", null) }.exceptionOrNull()
        assertTrue(error is IOException)
        assertEquals("A session is already running.", error!!.message)
    }

    @Test
    fun sessionEndNotifiesOnlyWhenOptedIn() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // With no preference stored, the receiver must post nothing.
        SessionEndReceiver().onReceive(context, Intent())
        assertEquals(0, notifications.allNotifications.size)
        // commit() writes synchronously, so the next onReceive already sees the flag.
        context.getSharedPreferences("nova-demo", Context.MODE_PRIVATE).edit().putBoolean("notify_session_end", true).commit()
        SessionEndReceiver().onReceive(context, Intent())
        assertEquals("Session complete", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun twoAdsLockHalfATokenAndShowInToday() {
        val activity = launch()
        click(activity, "Watch an ad")
        // Each ad locks 0.25, so two ads give 0.50.
        waitFor(activity, "Ad-locked: 0.25")
        click(activity, "Watch an ad")
        waitFor(activity, "Ad-locked: 0.50")
        // A tap at the right end of the chart picks today.
        val chart = views(activity.window.decorView).filterIsInstance<EarningsChart>().single()
        // width - 1 is the chart's last pixel column, and a DOWN then UP at the same point within
        // 50 ms forms a tap there.
        val x = chart.width - 1f; val y = chart.height / 2f; val time = SystemClock.uptimeMillis()
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The expected label uses the UTC date, so today's bar is matched by the UTC day, not the
        // local one.
        assertTrue(has(activity, "${java.time.LocalDate.now(java.time.ZoneOffset.UTC)} · Sessions 0.00 · Ads 0.50"))
    }

    @Test
    fun aFailedShowRestoresTheRewardButton() {
        val activity = launch()
        // Setting the in-flight flag first lets the test show that the failure callback clears it.
        activity.adLoadInFlight = true
        // The toast must join a fixed sentence with the message carried by the AdError.
        RewardedFullScreenCallback(activity).onAdFailedToShowFullScreenContent(AdError(3, "No fill."))
        assertEquals("The ad could not be shown. No fill.", ShadowToast.getTextOfLatestToast())
        val button = views(activity.window.decorView).filterIsInstance<android.widget.Button>().first { it.text.contains("Watch an ad") }
        // After a failed show, the button is usable again, no load is marked in flight, and no ad
        // is held.
        assertTrue(button.isEnabled && !activity.adLoadInFlight && activity.rewardedAd == null)
    }

    @Test
    fun myWeekOpensTheCardScreen() {
        val activity = launch()
        click(activity, "My week")
        // The card screen is started asynchronously, so the test polls with peek before consuming
        // the intent.
        until("the card screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AchievementActivity::class.java.name, intent.component?.className)
        // The extra is a key into AchievementCardSession, and take must find an entry stored under
        // it.
        assertNotNull(AchievementCardSession.take(intent.getStringExtra(AchievementActivity.KEY)!!))
    }

    @Test
    fun weeklyDataThatParseRefusesIsReported() {
        // A device id with letters outside A-Z gives a username that the card's rules refuse.
        RuntimeEnvironment.getApplication().getSharedPreferences("nova-demo", Context.MODE_PRIVATE)
            .edit().putString("device_id", "éééééé-1").commit()
        // The stored device id must be in place before launch so that the app derives its username
        // from it.
        val activity = launch()
        click(activity, "My week")
        waitFor(activity, "The weekly card data could not be read.")
        // When the weekly data is refused, an error is shown and no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
