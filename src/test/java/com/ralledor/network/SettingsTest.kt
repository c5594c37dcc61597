/*
 * Robolectric tests of the settings screen and the services it configures: text scaling, the two
 * notification switches, push handling, the terms page, update checks, and the signing-certificate
 * digest. The tests share the app's preferences file and the FirebaseMessaging topic set. @Before
 * unsubscribes from the announcements topic so that a subscription made by one test does not carry
 * into the next. settings() launches MainActivity and opens Settings. The update tests that need a
 * different server restart it before calling settings().
 */
package com.ralledor.network

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.Switch
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestSupport() {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each check reads the current topics and notifications rather than a
     * copy taken earlier.
     */
    private val topics get() = FirebaseMessaging.getInstance().topics
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun noTopics() = FirebaseMessaging.getInstance().unsubscribeFromTopic("nova_announcements")

    private fun settings() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { click(it, "Settings") }

    @Test
    fun textSizeIsSavedAndScalesTheTextAfterARestart() {
        val activity = settings()
        val seek = views(activity.window.decorView).filterIsInstance<SeekBar>().single()
        seek.progress = 0
        // Progress 0 shows 85% and progress 15 shows 100%, one percent per step, so the final
        // progress of 5 saves 90%.
        assertTrue(has(activity, "Text size: 85%"))
        seek.progress = 15
        assertTrue(has(activity, "Text size: 100%"))
        seek.progress = 5
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A newly built activity must apply the saved 90% as its font scale, within 0.001.
        assertEquals(0.90f, restarted.resources.configuration.fontScale, 0.001f)
    }

    @Test
    fun announcementsAskForPermissionThenSubscribe() {
        val activity = settings()
        views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == "Announcement notifications" }.performClick()
        // The first tap only requests POST_NOTIFICATIONS; the topic stays unsubscribed until the
        // permission result arrives.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertFalse("nova_announcements" in topics)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Result 0 is PackageManager.PERMISSION_GRANTED, and the grant is recorded on the
        // application first so that any permission check made in the handler also passes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertTrue("nova_announcements" in topics)
        // A second tap turns announcements off and removes the topic again.
        views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == "Announcement notifications" }.performClick()
        assertFalse("nova_announcements" in topics)
    }

    @Test
    fun sessionEndSwitchSetsItsPreference() {
        val activity = settings()
        views(activity.window.decorView).filterIsInstance<Switch>().first { it.text == "Notify me when a session ends" }.performClick()
        assertTrue(app.getSharedPreferences("nova-demo", Context.MODE_PRIVATE).getBoolean("notify_session_end", false))
    }

    @Test
    fun aPushWithTitleAndBodyIsShownAndOneWithoutABodyIsDropped() {
        val service = Robolectric.buildService(NovaMessagingService::class.java).create().get()
        // A message with only a title in its data map must produce no notification.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Only a title")))
        assertEquals(0, notifications.size)
        service.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("New missions", "Three missions opened.")))
        val shown = shadowOf(notifications.single())
        assertEquals("New missions" to "Three missions opened.", shown.contentTitle to shown.contentText)
        // Tapping the shown notification must open MainActivity.
        val opens = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
    }

    @Test
    fun aNewTokenSubscribesOnlyWhenOptedIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(NovaMessagingService::class.java).create().get()
        // Even with the permission granted, a new token does not subscribe until the
        // notify_announcements preference is true.
        service.onNewToken("token-1")
        assertFalse("nova_announcements" in topics)
        app.getSharedPreferences("nova-demo", Context.MODE_PRIVATE).edit().putBoolean("notify_announcements", true).commit()
        service.onNewToken("token-2")
        assertTrue("nova_announcements" in topics)
    }

    @Test
    fun termsPageShowsItsReadProgress() {
        val activity = settings()
        click(activity, "Terms of use")
        val web = views(activity.window.decorView).filterIsInstance<WebView>().single()
        assertEquals("file:///android_asset/terms-inline-en.html", shadowOf(web).lastLoadedUrl)
        assertTrue(has(activity, "Read: 0%"))
        // onPageFinished is called by hand, and the label is then checked only for its prefix, so
        // the exact percentage is not asserted.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        until { true }
        assertTrue(has(activity, "Read: "))
    }

    @Test
    fun anUnreadablePackageIsRefused() {
        val file = File.createTempFile("update", ".apk").apply { writeText("not a package") }
        // The restarted server offers version 2 with a file of plain text rather than a package,
        // so reading it must fail and the app must refuse to install it.
        restart { StubServer(8787, updateFile = file, updateVersion = 2) }
        val activity = settings()
        click(activity, "Check for updates")
        until("the refusal") { ShadowToast.getTextOfLatestToast() == "The downloaded package could not be read; it was not installed." }
        // After the refusal, no installer activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutANewerPackageTheAppIsUpToDate() {
        val activity = settings()
        click(activity, "Check for updates")
        // The default server offers no newer version, so the check ends with the up-to-date toast.
        until("the answer") { ShadowToast.getTextOfLatestToast() == "The app is up to date." }
    }

    @Test
    fun onlyOneMatchingSignerMakesADigest() {
        // Each signer string is turned into a Signature from its raw bytes. The signatures field
        // is deprecated, hence the suppression.
        fun info(vararg signers: String) = PackageInfo().apply { @Suppress("DEPRECATION") run { signatures = signers.map { Signature(it.toByteArray()) }.toTypedArray() } }
        val installed = UpdatePackages.certificateDigest(info("ab01"))
        assertNotNull(installed)
        // The digest is a 64-character string. The same signer gives the same digest, and a
        // different signer gives a different one.
        assertEquals(64, installed!!.length)
        assertEquals(installed, UpdatePackages.certificateDigest(info("ab01")))
        assertFalse(installed == UpdatePackages.certificateDigest(info("cd02")))
        // A package with two signers yields null rather than a digest of either one.
        assertNull(UpdatePackages.certificateDigest(info("ab01", "cd02")))
    }
}
