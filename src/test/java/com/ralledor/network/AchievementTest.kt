/*
 * Drives the weekly achievement card screen under Robolectric, using facts fetched straight from
 * the stub server. The tests check the option switches, the size and drawing of the shared PNG,
 * the video error message, and that the screen closes when it has no facts. Every screen goes
 * through launch, which puts the parsed and optionally changed facts in AchievementCardSession and
 * passes only the returned key to the activity.
 */
package com.ralledor.network

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class AchievementTest : AppTestSupport() {
    /** The card screen for facts parsed from the server's weekly answer. */
    private fun launch(change: (AchievementFacts) -> AchievementFacts = { it }): AchievementActivity {
        // change defaults to the identity function, so most tests see the server's facts
        // unchanged.
        val facts = change(AchievementFacts.parse(call("card-device-1", "achievements/weekly")))
        // Only the key from AchievementCardSession.put goes into the intent, so the activity must
        // look the facts up in that store.
        val intent = Intent(RuntimeEnvironment.getApplication(), AchievementActivity::class.java)
            .putExtra(AchievementActivity.KEY, AchievementCardSession.put(facts))
        return Robolectric.buildActivity(AchievementActivity::class.java, intent).setup().get()
    }

    @Test
    fun eachToggleSetsItsOption() {
        val activity = launch()
        val preview = views(activity.window.decorView).filterIsInstance<AchievementPreview>().single()
        val switches = views(activity.window.decorView).filterIsInstance<Switch>()
        // The screen must show exactly eight switches, so adding or removing an option breaks this
        // count.
        assertEquals(8, switches.size)
        switches.first { it.text == "Invite code" }.performClick()
        // After one click, every field except invite must still equal its default in
        // AchievementOptions.
        assertEquals(AchievementOptions(invite = true), preview.options)
        switches.first { it.text == "Light theme" }.performClick()
        // A second toggle adds to the first one instead of replacing it.
        assertTrue(preview.options.invite && preview.options.light)
    }

    @Test
    fun imageIsSharedAsA720x1280Png() {
        val activity = launch()
        click(activity, "Share as image")
        // Sharing opens a chooser, and the real send intent is nested in its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.ralledor.network.share/shared/blockenix-week.png", uri.toString())
        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and does not
        // build the bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        assertEquals(720 to 1280, bounds.outWidth to bounds.outHeight)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFirstDaysBarIsDrawnLikeTheOthers() {
        // The first two days get equal earnings of 500, so their bars must look alike. NATIVE
        // graphics mode makes the pixels real enough to compare.
        val activity = launch { facts -> facts.copy(days = facts.days.mapIndexed { i, day -> if (i < 2) day.copy(earned = 500) else day }) }
        click(activity, "Share as image")
        @Suppress("DEPRECATION")
        val uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val card = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // Two days with the same earnings: the middle of the first and of the second bar.
        assertEquals(card.getPixel(83, 720), card.getPixel(83 + 88, 720))
    }

    @Test
    fun videoReportsWhereTheEncoderStops() {
        val activity = launch()
        click(activity, "Share as video")
        // The test environment has no AVC encoder, so the video path must end with this message.
        waitFor(activity, "The video could not be made: AVC encoder unavailable")
    }

    @Test
    fun withoutFactsTheScreenCloses() {
        // No facts are stored under this key, so the activity finishes at once.
        val intent = Intent(RuntimeEnvironment.getApplication(), AchievementActivity::class.java).putExtra(AchievementActivity.KEY, "taken")
        assertTrue(Robolectric.buildActivity(AchievementActivity::class.java, intent).setup().get().isFinishing)
    }
}
