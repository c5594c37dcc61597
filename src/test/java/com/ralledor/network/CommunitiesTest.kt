/*
 * Tests the communities screens of MainActivity from start to finish. Each test first seeds
 * communities, members, messages or clock shifts with direct server calls. Then start opens the
 * app, goes to the catalog and waits until loading ends, and the UI is driven by its visible
 * texts. The helpers follow the same server rules the UI does: terms are accepted before creating
 * or joining, the rules are accepted, and a community needs approval by "admin" before it is
 * listed. Changes made on the server after a screen has loaded only show after reopen or after a
 * scope is chosen again.
 */
package com.ralledor.network

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Each community job run from MainActivity against the server replacement; other users call it directly. */
@RunWith(RobolectricTestRunner::class)
class CommunitiesTest : AppTestSupport() {
    /**
     * Assigned by start, so me and the view helpers only work after start has run.
     */
    private lateinit var activity: MainActivity
    /**
     * The app's own device id, read from its preferences, so direct calls can act as the user at
     * the screen. !! throws if the app has not stored one yet.
     */
    private val me get() = activity.getSharedPreferences("nova-demo", 0).getString("device_id", null)!!

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "Level 1" marks the home screen as ready for navigation.
        waitFor(activity, "Level 1")
        click(activity, "Communities")
        // "BUILD IT" appears once the communities catalog is shown.
        waitFor(activity, "BUILD IT")
        until("the catalog") { !has(activity, "Updating") }
    }

    /**
     * Each device must accept terms version "1" before the server allows creating or joining.
     */
    private fun acceptTerms(device: String) = call(device, "communities/terms/accept", "POST", JSONObject().put("accepted", true).put("version", "1"))

    /** A community made by [owner] and, unless told otherwise, approved by the administrator. */
    private fun community(owner: String, name: String, symbol: String, joinMode: String = "open", approve: Boolean = true, category: String = "space", language: String = "en"): String {
        acceptTerms(owner)
        // request_id joins the owner and the symbol, so every community created in a test sends
        // its own id.
        val id = call(owner, "communities", "POST", JSONObject().put("name", name).put("symbol", symbol).put("description", "A community for $name.")
            .put("rules", "Be kind to everyone.").put("category", category).put("language", language).put("icon", "star")
            .put("accent", "#A99BFF").put("join_mode", joinMode).put("request_id", "$owner-$symbol").put("rules_accepted", true)).getString("id")
        // Without approval the community stays pending. detailShowsReviewStateThenOverview relies
        // on that to see the review states.
        if (approve) call("admin", "admin/communities/$id/approve", "POST", JSONObject())
        return id
    }

    private fun join(device: String, id: String) {
        acceptTerms(device)
        // Sends the rules acceptance and expected_revision 1 that the join call needs. In approval
        // mode the join only creates a request.
        call(device, "communities/$id/join", "POST", JSONObject().put("rules_accepted", true).put("expected_revision", 1))
    }

    private fun open(name: String) {
        // A community made after the catalog loaded shows once the scope is chosen again.
        until("the catalog") { !has(activity, "Updating") }
        // Discover is clicked only when the name is missing, to reload a catalog that came before
        // the community.
        if (!has(activity, name)) click(activity, "Discover")
        waitFor(activity, name)
        // Clicks the first such button, so the named community must be the first card shown.
        click(activity, "Open community →")
        waitFor(activity, "← Back to communities")
        // open returns only after the detail has finished loading, so checks read a settled
        // screen.
        until("the detail") { !has(activity, "Updating") }
    }

    private fun reopen() {
        click(activity, "← Back to communities")
        until("the catalog") { !has(activity, "Updating") }
    }

    private fun fields() = views(screen(activity)).filterIsInstance<EditText>()
    /**
     * Clicks the checkbox with exactly this text. Clicking again toggles it back, and first throws
     * if the box is missing.
     */
    private fun tick(text: String) = views(screen(activity)).filterIsInstance<CheckBox>().first { it.text.toString() == text }.performClick()
    /**
     * Waits until both the loading label and the saving label are gone.
     */
    private fun settled() = until("the request") { !has(activity, "Updating") && !has(activity, "Saving") }

    /** The terms dialog: acceptance opens only at the end of the text. */
    private fun readAndAcceptTerms() {
        waitFor(activity, "Community terms of use")
        val scroll = views(screen(activity)).filterIsInstance<ScrollView>().first()
        // Scrolls far past any text length to the bottom, which enables the accept button.
        scroll.scrollTo(0, 100_000)
        click(activity, "I have read and accept")
    }

    @Test
    fun catalogPagesAndSearches() {
        (1..13).forEach { community("owner-c1", "Orbit club $it", "ORB$it") }
        // 13 communities with a page size of 12 give two pages.
        start()
        waitFor(activity, "1–12 / 13")
        click(activity, "→")
        // The second page holds only the 13th community.
        waitFor(activity, "13–13 / 13")
        // "orb7" finds symbol ORB7 despite the case difference, and no other symbol or name
        // contains it.
        fields().first().setText("orb7")
        click(activity, "Search")
        waitFor(activity, "1–1 / 1")
        assertTrue(has(activity, "Orbit club 7"))
        fields().first().setText("nothing here")
        click(activity, "Search")
        // A search with no results shows the empty-state text.
        waitFor(activity, "You can take the first step here.")
    }

    @Test
    fun scopesTopicsLanguagesAndBalances() {
        // TREE is nature and "tr", CODE is technology and English, and STAR keeps the defaults of
        // space and English.
        community("owner-c1b", "Forest friends", "TREE", category = "nature", language = "tr")
        community("owner-c1b", "Code corner", "CODE", category = "technology")
        start()
        // Joined through the server after the catalog loaded, and it shows once a filter reloads
        // the list.
        join(me, community("owner-c1b", "Star club", "STAR"))
        click(activity, "All topics"); click(activity, "Nature")
        // Only Forest friends is in the nature topic.
        waitFor(activity, "1–1 / 1")
        assertTrue(has(activity, "Forest friends"))
        // Resets the topic before the language filter, so the filters do not stack.
        click(activity, "Nature"); click(activity, "All topics")
        click(activity, "All languages"); click(activity, "English")
        // English keeps CODE and STAR and drops the Turkish TREE.
        waitFor(activity, "1–2 / 2")
        click(activity, "Joined")
        waitFor(activity, "1–1 / 1")
        // The joined scope lists only STAR, with its zero balance under the balance heading.
        assertTrue(has(activity, "Star club") && has(activity, "My community balances") && has(activity, "STAR   0.00"))
    }

    @Test
    fun termsGateOpensCreationOnlyAfterAcceptance() {
        start()
        click(activity, "+ Create community")
        readAndAcceptTerms()
        waitFor(activity, "Create your community")
        // The server has recorded the acceptance made through the dialog.
        assertTrue(call(me, "communities").getBoolean("accepted_current_terms"))
    }

    @Test
    fun createValidatesThenOpensPendingAndEdits() {
        start()
        click(activity, "+ Create community")
        readAndAcceptTerms()
        waitFor(activity, "Create your community")
        // The fields are name, symbol, description and rules. "Sk" is too short, to test
        // validation.
        fields().let { it[0].setText("Sk"); it[1].setText("sk1"); it[2].setText("We watch the stars together."); it[3].setText("Be kind and curious.") }
        click(activity, "Submit for approval")
        // The founder checkbox is checked first, before the name length.
        assertTrue(has(activity, "Accept the founder responsibilities."))
        tick("I agree to enforce the rules and manage community content.")
        click(activity, "Submit for approval")
        assertTrue(has(activity, "The name needs 3 characters"))
        fields()[0].setText("Sky watchers")
        click(activity, "Submit for approval")
        // "Sky watchers" passes, and the community now waits for review.
        waitFor(activity, "Your application is under review.")
        // The symbol entered as "sk1" is shown in upper case.
        assertTrue(has(activity, "SK1 · Awaiting approval"))
        click(activity, "Edit application")
        fields()[0].setText("Sky watchers club")
        // The founder box is ticked again for the edited submission.
        tick("I agree to enforce the rules and manage community content.")
        click(activity, "Submit for approval")
        waitFor(activity, "Sky watchers club")
    }

    @Test
    fun inviteCodeOpensItsCommunity() {
        val id = community("owner-c4", "Lantern makers", "LAMP")
        val code = call("owner-c4", "communities/$id").getJSONObject("community").getString("invite_code")
        start()
        click(activity, "Invite code")
        // One character short of the 16 needed, so the app rejects the code before any lookup.
        fields().single().setText(code.take(15))
        click(activity, "Find community")
        assertTrue(has(activity, "Invitation codes contain 16 characters."))
        // A lower-case code still finds the community.
        fields().single().setText(code.lowercase())
        click(activity, "Find community")
        waitFor(activity, "Lantern makers")
        waitFor(activity, "Join community")
        // Back from the found community returns to the catalog.
        activity.onBackPressed()
        waitFor(activity, "BUILD IT")
    }

    @Test
    fun detailShowsReviewStateThenOverview() {
        start()
        // Made after start and not approved, so the Created scope is needed to list it.
        val id = community(me, "Quiet readers", "READ", approve = false)
        call("admin", "admin/communities/$id/reject", "POST", JSONObject().put("note", "Please add reading rules."))
        click(activity, "Created")
        open("Quiet readers")
        // A rejection shows as "Changes required" together with the administrator's note.
        assertTrue(has(activity, "READ · Changes required") && has(activity, "Please add reading rules."))
        call("admin", "admin/communities/$id/approve", "POST", JSONObject())
        call(me, "communities/$id/messages", "POST", JSONObject().put("message", "Welcome, readers!").put("kind", "announcement"))
        // reopen then open again reloads the detail after the approval and the announcement made
        // through the server.
        reopen(); open("Quiet readers")
        assertTrue(has(activity, "My community wallet") && has(activity, "0.00 READ") && has(activity, "Shared goal: 0 / 10 completed sessions"))
        // Level 1 rewards are shown as earned and level 2 rewards as still open.
        assertTrue(has(activity, "✓  Community emblem · Level 1") && has(activity, "○  Luminous emblem frame · Level 2"))
        assertTrue(has(activity, "Welcome, readers!"))
        click(activity, "Read community rules")
        waitFor(activity, "Be kind to everyone.")
    }

    @Test
    fun historyShowsFiveEntriesUntilExpanded() {
        val id = community("owner-c5", "Night owls", "OWL")
        start()
        join(me, id)
        // Each session is followed by a 9-hour jump of the server clock, longer than the 8-hour
        // session, so all six finish and pay.
        var clock = Instant.now()
        repeat(6) {
            call(me, "communities/$id/sessions", "POST", JSONObject().put("request_id", "r$it").put("expected_revision", 1))
            clock += Duration.ofHours(9)
            // The lambda must capture an immutable copy. Capturing the var clock would give every
            // read its latest value.
            val at = clock
            server.clock = { at }
        }
        open("Night owls")
        waitFor(activity, "My token activity")
        // Six rewards of +1.00 OWL exist, but the history shows five until it is expanded.
        assertEquals(5, texts(activity.window.decorView).count { it.startsWith("+1.00 OWL") })
        click(activity, "Last 30 entries")
        assertEquals(6, texts(activity.window.decorView).count { it.startsWith("+1.00 OWL") })
    }

    @Test
    fun joinNeedsTheRulesAccepted() {
        community("owner-c6", "Open hikers", "HIKE")
        start()
        open("Open hikers")
        // This device has not accepted the terms, so joining first opens the terms dialog.
        click(activity, "Join community")
        readAndAcceptTerms()
        click(activity, "Submit membership")
        // Submitting without ticking the rules box gives this error.
        assertTrue(has(activity, "Accept the community rules."))
        tick("I accept this community's rules.")
        click(activity, "Submit membership")
        waitFor(activity, "My community wallet")
        // A member sees Missions and can leave.
        assertTrue(has(activity, "Missions") && has(activity, "Leave community"))
    }

    @Test
    fun requestWithdrawAndBan() {
        val id = community("owner-c6b", "Closed circle", "CIRC", joinMode = "approval")
        start()
        // Terms were accepted beforehand, so the request goes straight to the rules form.
        acceptTerms(me)
        open("Closed circle")
        click(activity, "Request membership")
        tick("I accept this community's rules.")
        click(activity, "Submit membership")
        waitFor(activity, "Your join request is awaiting approval.")
        // Withdrawing needs a confirmation and brings back the request button.
        click(activity, "Withdraw request")
        click(activity, "Confirm")
        waitFor(activity, "Request membership")
        // In approval mode this join makes a request that the owner then approves and bans.
        join(me, id)
        val userId = call(me, "communities").getString("current_user_id")
        call("owner-c6b", "communities/$id/members/$userId", "POST", JSONObject().put("action", "approve").put("note", "Welcome"))
        call("owner-c6b", "communities/$id/members/$userId", "POST", JSONObject().put("action", "ban").put("note", "Spamming"))
        reopen(); open("Closed circle")
        // The ban shows only after the detail is loaded again.
        assertTrue(has(activity, "Your membership in this community is restricted."))
    }

    @Test
    fun leaveAndReport() {
        val id = community("owner-c7", "Chess nook", "CHESS")
        start()
        join(me, id)
        open("Chess nook")
        click(activity, "Leave community")
        click(activity, "Confirm")
        // Leaving sends the user back to the catalog.
        waitFor(activity, "BUILD IT")
        // A former member can still open the community and report it.
        open("Chess nook")
        click(activity, "Report community")
        click(activity, "Send report")
        until("the report") { ShadowToast.getTextOfLatestToast() == "Your report was sent to the administrator." }
    }

    @Test
    fun sessionCountsDownThenPays() {
        val id = community("owner-c8", "Early birds", "BIRD")
        start()
        join(me, id)
        open("Early birds")
        // Starting asks for confirmation first and explains where the reward accrues.
        click(activity, "Start a 8-hour token session")
        waitFor(activity, "This reward accumulates only in this community.")
        click(activity, "Confirm")
        waitFor(activity, "At completion +1.00 BIRD")
        // Just after the start, about 8 hours remain, so the countdown reads 07 or 08 hours.
        until("the countdown") { texts(activity.window.decorView).any { it.matches(Regex("0[78]:[0-9]{2}:[0-9]{2}")) } }
        // Nine hours on, the 8-hour session has finished on the server.
        server.clock = { Instant.now().plus(Duration.ofHours(9)) }
        reopen(); open("Early birds")
        // The reloaded detail shows the paid balance and the history entry for the session.
        assertTrue(has(activity, "1.00 BIRD") && has(activity, "+1.00 BIRD  ·  Session"))
    }

    @Test
    fun missionsAreCreatedClaimedAndPaused() {
        start()
        val id = community(me, "Ad watchers", "ADW")
        open("Ad watchers")
        click(activity, "Missions")
        click(activity, "+ Create mission")
        fields().let { it[0].setText("Daily ad"); it[1].setText("Watch one ad today."); it[2].setText("1"); it[3].setText("0") }
        click(activity, "Publish mission")
        // A reward of 0 is rejected.
        assertTrue(has(activity, "reward must be above zero"))
        // "0,25" is accepted as 0.25 with a decimal comma, which the balance of 25 hundredths
        // confirms.
        fields()[3].setText("0,25")
        click(activity, "Completed community sessions")
        // The later choice replaces the first, so the mission counts days with a sign-in reward.
        click(activity, "Days with a sign-in reward")
        click(activity, "Publish mission")
        settled()
        click(activity, "Missions")
        waitFor(activity, "+0.25 ADW · Once")
        // The reward is earned through the server, and the reloaded detail then offers the claim.
        call(me, "ads/reward", "POST")
        click(activity, "Missions")
        reopen(); open("Ad watchers"); click(activity, "Missions")
        click(activity, "Claim reward")
        waitFor(activity, "✓ Reward received")
        click(activity, "Pause mission")
        waitFor(activity, "Enable mission")
        // 25 hundredths is the 0.25 ADW reward, paid once and not undone by the pause.
        assertEquals(25L, call(me, "communities/$id").getLong("balance_hundredths"))
    }

    @Test
    fun chatSendsRemovesReportsAndBlocks() {
        val id = community("owner-c10", "Talkers", "TALK")
        join("other-c10", id); call("other-c10", "communities/$id/messages", "POST", JSONObject().put("message", "Hi from the other side"))
        start()
        join(me, id)
        open("Talkers")
        click(activity, "Chat")
        waitFor(activity, "Hi from the other side")
        // A message of only spaces is sent but not stored, as the count of two below shows.
        fields().single().setText("   ")
        click(activity, "Send")
        fields().single().setText("Hello everyone")
        click(activity, "Send")
        waitFor(activity, "Hello everyone")
        // The server holds only the other member's message and "Hello everyone".
        assertEquals(2, call(me, "communities/$id/messages").getJSONArray("items").length())
        // Removes the user's own message after confirmation.
        click(activity, "Remove"); click(activity, "Confirm")
        until("the removal") { !has(activity, "Hello everyone") }
        // Reports the other member's message as spam.
        click(activity, "Report"); click(activity, "Spam")
        until("the report") { ShadowToast.getTextOfLatestToast() == "Message reported." }
        click(activity, "Block"); click(activity, "Confirm")
        // Blocking hides that member's messages.
        until("the block") { !has(activity, "Hi from the other side") }
        click(activity, "Manage blocked users")
        click(activity, "Unblock")
        click(activity, "Chat")
        // After unblocking, reopening the chat shows their message again.
        waitFor(activity, "Hi from the other side")
    }

    @Test
    fun pollsAreCreatedVotedOnceAndClosed() {
        start()
        val id = community(me, "Trip planners", "TRIP")
        open("Trip planners")
        click(activity, "Polls")
        click(activity, "+ Create poll")
        fields().let { it[0].setText("Next trip?"); it[1].setText("Mountains") }
        click(activity, "Open poll")
        // A single line gives only one option, and polls need 2 to 6.
        waitFor(activity, "A poll needs 2 to 6 options")
        // Options are entered one per line.
        fields()[1].setText("Mountains\nLakes")
        click(activity, "Open poll")
        waitFor(activity, "Next trip?")
        click(activity, "Vote for this option"); click(activity, "Confirm")
        waitFor(activity, "✓ Mountains")
        // After voting, no vote button is left.
        assertFalse(has(activity, "Vote for this option"))
        val poll = call(me, "communities/$id").getJSONArray("polls").getJSONObject(0).getString("id")
        // A second vote through the server for option o2 is refused, so a vote is final.
        assertEquals("Your vote cannot be changed.", call(me, "communities/$id/polls/$poll/vote", "POST", JSONObject().put("option_id", "o2")).getString("error"))
        click(activity, "Close poll"); click(activity, "Confirm")
        waitFor(activity, "Closed")
    }

    @Test
    fun eventsAreScheduledJoinedAndCancelled() {
        start()
        val id = community(me, "Walkers", "WALK")
        open("Walkers")
        click(activity, "Events")
        click(activity, "+ Schedule event")
        fields().let { it[0].setText("Night walk"); it[1].setText("A walk under the stars."); it[2].setText("2026-13-40 10:00") }
        click(activity, "Publish event")
        // The month and day are out of range, so the date is rejected.
        assertTrue(has(activity, "Use the year-month-day hour:minute date format."))
        // LocalDateTime.toString leaves out zero seconds, so take(16) with T replaced by a space
        // gives "year-month-day hour:minute", two days ahead.
        fields()[2].setText(java.time.LocalDateTime.now().plusDays(2).withSecond(0).withNano(0).toString().replace('T', ' ').take(16))
        click(activity, "Publish event")
        waitFor(activity, "Night walk")
        // The second member joins the community and then the event through the server.
        join("other-c12", id)
        val meetup = call(me, "communities/$id").getJSONArray("meetups").getJSONObject(0).getString("id")
        call("other-c12", "communities/$id/meetups/$meetup/join", "POST")
        click(activity, "Join event")
        waitFor(activity, "✓ Attending · Withdraw")
        // The counts include the other member, and this user has just joined.
        assertTrue(has(activity, "2 / 50 participants"))
        click(activity, "✓ Attending · Withdraw")
        // Withdrawing drops the count back to 1.
        waitFor(activity, "1 / 50 participants")
        click(activity, "View participants")
        waitFor(activity, "@user_otherc")
        click(activity, "Close")
        click(activity, "Cancel event")
        fields().single().setText("ab")
        click(activity, "Save")
        // A cancel reason under 3 characters is rejected.
        assertTrue(has(activity, "Enter at least 3 characters."))
        fields().single().setText("Rain forecast")
        click(activity, "Save")
        waitFor(activity, "Event cancelled")
        // The cancelled event shows its reason.
        assertTrue(has(activity, "Rain forecast"))
    }

    @Test
    fun membersArePagedAndManaged() {
        start()
        val id = community(me, "Big circle", "BIG", joinMode = "approval")
        (1..26).forEach { join("member-$it", id) }
        open("Big circle")
        click(activity, "Members")
        click(activity, "Requests")
        // Pages hold 25 entries, so the 26th request is alone on the second page.
        waitFor(activity, "1–25 / 26")
        click(activity, "→")
        waitFor(activity, "26–26 / 26")
        click(activity, "Manage member")
        click(activity, "Approve membership")
        fields().single().setText("Welcome aboard")
        click(activity, "Save")
        settled()
        // Past the last page after the approval; the filter chip (the second "Members") shows the active list.
        waitFor(activity, "26–25 / 25")
        views(activity.window.decorView).filterIsInstance<Button>().last { it.text == "Members" }.performClick()
        // The active list has two members: the founder and the one just approved.
        waitFor(activity, "1–2 / 2")
    }

    @Test
    fun manageShowsRequestsRotatesTheInviteAndArchives() {
        start()
        val id = community(me, "Makers", "MAKE", joinMode = "approval")
        join("other-c14", id)
        open("Makers")
        click(activity, "Manage")
        // Lists the one request made by other-c14.
        waitFor(activity, "Pending join requests: 1")
        fun code() = call(me, "communities/$id").getJSONObject("community").getString("invite_code")
        val before = code()
        assertTrue(has(activity, before))
        click(activity, "Rotate invite code"); click(activity, "Confirm")
        // The request runs on the worker thread; the server shows when it is done.
        until("a new invite code") { code() != before }
        waitFor(activity, code())
        click(activity, "Archive community"); click(activity, "Confirm")
        // After archiving, the status shows as archived.
        waitFor(activity, "MAKE · Archived")
    }

    @Test
    fun theFounderCannotLeave() {
        start()
        val id = community(me, "Anchors", "ANCH")
        open("Anchors")
        // The founder is never offered the leave button.
        assertFalse(has(activity, "Leave community"))
        // Goes around the UI to the API directly. api throws with the server's message, which must
        // forbid leaving.
        val error = runCatching { activity.api("communities/$id/membership", "DELETE", null) }.exceptionOrNull()
        assertEquals("The founder cannot leave. Transfer ownership first.", error?.message)
    }

    @Test
    fun lastCatalogPageDisablesNext() {
        (1..12).forEach { community("owner-r1", "Ring $it", "RING$it") }
        // Twelve communities fill exactly one page of 12.
        start()
        waitFor(activity, "1–12 / 12")
        val next = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "→" }
        // On the last page the next button is disabled.
        assertFalse(next.isEnabled)
    }
}
