// Part of the server replacement in stubs/server: the communities (part 2 of ../shared/API.md),
// computed from the requests seen, in memory.
package stubs.server

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A person's record in one community. Status is active, pending or banned, and role is founder,
 * moderator or member. joinedAt starts the count for mission progress and sets the order of the
 * member list.
 */
internal class Member(val userId: String, var status: String, var role: String, var joinedAt: Instant) {
    /**
     * Posting is refused while this lies in the future. An unmute or a ban sets it back to null,
     * and a past value is simply ignored.
     */
    var mutedUntil: Instant? = null
}

/**
 * A timed session credited to one user. requestId lets a retried start be recognised and answered
 * without creating a second session.
 */
internal class CommunitySession(val userId: String, val requestId: String, start: Instant, end: Instant, reward: Long) : Session(start, end, reward)

/**
 * One entry of a member's earning history. The amount is in hundredths, and the reason is
 * "session" or "task".
 */
internal class Earning(val userId: String, val amount: Long, val reason: String, val at: Instant)

/**
 * A mission. kind is "sessions" or "active_days" and cadence is "weekly" or "once". The target is
 * the count to reach before endsAt, and the reward is in hundredths.
 */
internal class Task(
    val id: String, val title: String, val description: String, val kind: String, val target: Int,
    val reward: Long, val cadence: String, val createdAt: Instant, val endsAt: Instant,
) {
    var enabled = true
    /**
     * Compared with the revision a manager sends when toggling the mission, and raised on each
     * change, so a stale toggle is refused with 409.
     */
    var revision = 1
    /**
     * Keys of the form userId/period, where period is this week's Monday for weekly missions or
     * "once". A key that is present means that reward was paid.
     */
    val claims = mutableSetOf<String>()
}

/**
 * Options are pairs of option id (o1, o2, …) and label.
 */
internal class Poll(val id: String, val question: String, val options: List<Pair<String, String>>, val endsAt: Instant) {
    var closed = false
    /**
     * Maps a user id to the chosen option id, with one entry per voter that is never replaced.
     */
    val votes = linkedMapOf<String, String>()
}

internal class Meetup(
    val id: String, val title: String, val description: String, val startsAt: Instant, val endsAt: Instant, val capacity: Int,
) {
    /**
     * Either "active" or "cancelled"; cancelNote holds the manager's reason.
     */
    var status = "active"
    var cancelNote = ""
    /**
     * User ids of the attendees, each at most once because joining refuses someone already listed.
     */
    val attendees = mutableListOf<String>()
}

internal class Message(val id: String, val userId: String, val text: String, val kind: String, val at: Instant) {
    /**
     * Removal only sets this flag, and every listing and lookup skips deleted messages.
     */
    var deleted = false
}

/**
 * A community with all of its state held in memory. founderId follows ownership transfers, and
 * balances and history are in hundredths.
 */
internal class Community(val id: String, var founderId: String, val createdAt: Instant) {
    var name = ""; var symbol = ""; var description = ""; var rules = ""; var category = "community"
    var language = "en"; var icon = "orbit"; var accent = "#66D9EF"; var joinMode = "open"
    /**
     * A new community starts pending, which keeps it out of discovery and refuses joins and
     * sessions until an administrator approves it. revision rises on every founder edit.
     */
    var status = "pending"; var reviewNote = ""; var revision = 1; var inviteCode = code(16)
    val members = linkedMapOf<String, Member>()
    val balances = mutableMapOf<String, Long>()
    val history = mutableListOf<Earning>()
    val sessions = mutableListOf<CommunitySession>()
    val tasks = mutableListOf<Task>()
    val polls = mutableListOf<Poll>()
    val meetups = mutableListOf<Meetup>()
    val messages = mutableListOf<Message>()
    val reports = mutableListOf<JSONObject>()
    val moderation = mutableListOf<JSONObject>()

    /**
     * Returns the member record only when it is active, so pending and banned records count as
     * absent.
     */
    fun active(userId: String) = members[userId]?.takeIf { it.status == "active" }
    /**
     * True only for an active founder or moderator.
     */
    fun manager(userId: String) = active(userId)?.role in setOf("founder", "moderator")
    /**
     * Only an approved community is live. Pending, rejected, archived or suspended ones refuse
     * joining, sessions, posting, missions, polls and events.
     */
    val live get() = status == "approved"
    val memberCount get() = members.values.count { it.status == "active" }
    /**
     * Settled sessions of all members, ever. This count drives the community level shown in
     * detail.
     */
    val completed get() = sessions.count { it.settled }
}

/**
 * Handles every community request of the stub server. route dispatches by method and path, settle
 * pays out finished sessions, and review is the administrator's approval step. Each request
 * answers with a JSON object or is rejected through refuse with a status and a message.
 */
internal class Communities(private val server: StubServer) {
    /**
     * All communities by id, in creation order. messageReports holds reports on single messages,
     * kept apart from reports on whole communities.
     */
    private val all = linkedMapOf<String, Community>()
    private val messageReports = mutableListOf<JSONObject>()

    private fun now() = server.now()
    /**
     * Ids are the first 8 characters of a random UUID, so they contain hex digits only.
     */
    private fun id() = UUID.randomUUID().toString().take(8)

    fun settle(now: Instant) {
        // Walks every session of every community. For each one whose settle call reports true, it
        // adds the reward to the user's balance and logs an Earning dated at the session's end
        // rather than at the time of this call.
        for (community in all.values) for (session in community.sessions) if (session.settle(now)) {
            community.balances.merge(session.userId, session.reward, Long::plus)
            community.history += Earning(session.userId, session.reward, "session", session.end)
        }
    }

    /** The two administrator calls: approve or reject a community under review. */
    fun review(id: String, action: String, body: JSONObject): JSONObject {
        // Works on a community in any current status. An unknown action gives 404 like an unknown
        // path, and a rejection stores the trimmed note.
        val community = all[id] ?: refuse(404, "Community not found.")
        when (action) {
            "approve" -> { community.status = "approved"; community.reviewNote = "" }
            "reject" -> { community.status = "rejected"; community.reviewNote = body.optString("note").trim() }
            else -> refuse(404, "Unknown request.")
        }
        return JSONObject().put("id", id).put("status", community.status)
    }

    fun route(me: Account, method: String, path: List<String>, query: Map<String, String>, body: JSONObject): JSONObject {
        val p = path
        // A pattern matches only a path of the same length, and "*" matches any one segment. For
        // example, at("communities", "invites", "*") fits communities/invites/AB12 but not
        // communities/invites.
        fun at(vararg parts: String) = p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        // The branches are tried in order. The fixed paths under communities (terms, invites) must
        // therefore stay above the generic communities/{id} branch, which would otherwise read
        // "terms" as a community id.
        return when {
            method == "GET" && at("communities") -> catalog(me, query)
            method == "POST" && at("communities") -> create(me, body)
            method == "POST" && at("communities", "terms", "accept") -> {
                // Accepting stores the server's current version. The checks elsewhere compare the
                // stored version with server.termsVersion, so a new version requires everyone to
                // accept again.
                if (!body.optBoolean("accepted") || body.optString("version") != server.termsVersion) refuse(409, "These terms are out of date. Open them again.")
                me.acceptedTerms = server.termsVersion
                JSONObject()
            }
            method == "GET" && at("communities", "invites", "*") -> {
                // The code matches case-insensitively, and only among communities this user may
                // see.
                val community = all.values.firstOrNull { it.inviteCode.equals(p[2], ignoreCase = true) && visible(it, me) }
                    ?: refuse(404, "No community has this invitation code.")
                JSONObject().put("community", JSONObject().put("id", community.id))
            }
            method == "GET" && at("community", "blocks") -> JSONObject().put("items", JSONArray(me.blocked.map {
                JSONObject().put("user_id", it).put("username", server.account(it).username)
            }))
            // Every method reaches block, which accepts only POST and DELETE.
            at("community", "users", "*", "block") -> block(me, p[2], method)
            method == "POST" && at("community", "messages", "*", "reports") -> {
                // The message is searched across all communities, so the path carries no community
                // id. A deleted message gives 404 as if it were absent.
                val message = all.values.flatMap { it.messages }.firstOrNull { it.id == p[2] && !it.deleted } ?: refuse(404, "Message not found.")
                if (message.userId == me.userId) refuse(400, "You cannot report your own message.")
                messageReports += JSONObject().put("message_id", message.id).put("user_id", me.userId).put("reason", reason(body))
                JSONObject()
            }
            // Every other path under communities/{id} goes to detailRoute with the rest of the
            // path. A missing community and one this user may not see both give 404.
            p.size >= 2 && p[0] == "communities" -> detailRoute(me, method, all[p[1]]?.takeIf { visible(it, me) } ?: refuse(404, "Community not found."), p.drop(2), query, body)
            else -> refuse(404, "Unknown request.")
        }
    }

    /**
     * Approved, archived and suspended communities are public. Pending and rejected ones are seen
     * only by people with any member record, including the founder and pending or banned users.
     */
    private fun visible(community: Community, me: Account) = community.status in setOf("approved", "archived", "suspended") || community.members.containsKey(me.userId)

    private fun detailRoute(me: Account, method: String, c: Community, rest: List<String>, query: Map<String, String>, body: JSONObject): JSONObject {
        // Uses the same matching as route, applied to the path after communities/{id}.
        fun at(vararg parts: String) = rest.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == rest[it] }
        val key = method
        return when {
            key == "GET" && rest.isEmpty() -> detail(me, c)
            key == "PUT" && rest.isEmpty() -> edit(me, c, body)
            key == "POST" && at("join") -> join(me, c, body)
            key == "DELETE" && at("membership") -> leave(me, c)
            key == "POST" && at("reports") -> {
                if (body.optString("details").length > 500) refuse(400, "Details can have at most 500 characters.")
                c.reports += JSONObject().put("user_id", me.userId).put("reason", reason(body)).put("details", body.optString("details"))
                JSONObject()
            }
            key == "POST" && at("sessions") -> startSession(me, c, body)
            key == "POST" && at("tasks") -> createTask(me, c, body)
            key == "PUT" && at("tasks", "*") -> {
                // The mission lookup comes before the manager check, so a missing mission gives
                // 404 even to non-managers.
                val task = c.tasks.firstOrNull { it.id == rest[1] } ?: refuse(404, "Mission not found.")
                requireManager(me, c)
                // The request must carry the revision it read. enabled keeps its value when the
                // field is absent, and the revision rises even if nothing changed.
                if (body.optInt("revision", -1) != task.revision) refuse(409, "This mission was changed meanwhile. Refresh and try again.")
                task.enabled = body.optBoolean("enabled", task.enabled); task.revision += 1
                JSONObject()
            }
            key == "POST" && at("tasks", "*", "claim") -> claim(me, c, rest[1])
            key == "GET" && at("messages") -> messages(me, c)
            key == "POST" && at("messages") -> post(me, c, body)
            key == "DELETE" && at("messages", "*") -> {
                val message = c.messages.firstOrNull { it.id == rest[1] && !it.deleted } ?: refuse(404, "Message not found.")
                // Authors may remove their own messages and managers may remove anyone's. Removal
                // only flags the message.
                if (message.userId != me.userId && !c.manager(me.userId)) refuse(403, "Only the author or a manager can remove this message.")
                message.deleted = true
                JSONObject()
            }
            key == "POST" && at("polls") -> createPoll(me, c, body)
            key == "POST" && at("polls", "*", "vote") -> vote(me, c, rest[1], body)
            key == "POST" && at("polls", "*", "close") -> {
                requireManager(me, c)
                (c.polls.firstOrNull { it.id == rest[1] } ?: refuse(404, "Poll not found.")).closed = true
                JSONObject()
            }
            key == "POST" && at("meetups") -> createMeetup(me, c, body)
            key == "POST" && at("meetups", "*", "join") -> {
                // Terms and live state are checked first. canJoin then covers membership,
                // cancellation, start time, duplicates and capacity, and the error message only
                // tells a full event apart from every other reason.
                val meetup = meetup(c, rest[1]); requireTerms(me); requireLive(c)
                if (!canJoin(me, c, meetup)) refuse(409, if (meetup.attendees.size >= meetup.capacity) "This event is full." else "Registration for this event is closed.")
                meetup.attendees += me.userId
                JSONObject()
            }
            key == "DELETE" && at("meetups", "*", "membership") -> {
                // Leaving needs no membership and no open registration, only a place on the list.
                // remove reports false when the user was not listed.
                if (!meetup(c, rest[1]).attendees.remove(me.userId)) refuse(400, "You are not attending this event.")
                JSONObject()
            }
            key == "POST" && at("meetups", "*", "cancel") -> {
                val meetup = meetup(c, rest[1]); requireManager(me, c)
                // Cancelling needs a note of at least 3 characters. A cancelled event stays in the
                // list together with its note.
                if (meetup.status == "cancelled") refuse(400, "This event is already cancelled.")
                meetup.cancelNote = note(body); meetup.status = "cancelled"
                JSONObject()
            }
            key == "GET" && at("meetups", "*", "members") -> {
                val meetup = meetup(c, rest[1]); val offset = offset(query)
                // Returns attendee usernames in join order, 50 per page from the offset, while
                // total gives the whole count. For example, 120 attendees with offset 100 give 20
                // items and a total of 120.
                JSONObject().put("total", meetup.attendees.size).put("items", JSONArray(meetup.attendees.drop(offset).take(50).map {
                    JSONObject().put("username", server.account(it).username)
                }))
            }
            key == "GET" && at("members") -> members(me, c, query)
            key == "POST" && at("members", "*") -> manageMember(me, c, rest[1], body)
            key == "POST" && at("invite", "rotate") -> {
                // The old code stops matching at once, because invitation lookups compare against
                // this field.
                requireFounder(me, c); c.inviteCode = code(16)
                JSONObject()
            }
            key == "POST" && at("archive") -> {
                // Archived communities stay visible to everyone but are no longer live, so every
                // action guarded by requireLive is refused.
                requireFounder(me, c); c.status = "archived"
                JSONObject()
            }
            else -> refuse(404, "Unknown request.")
        }
    }

    /**
     * A missing, non-numeric or negative offset becomes 0, so "abc" and "-5" both start at the
     * first item.
     */
    private fun offset(query: Map<String, String>) = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    private fun meetup(c: Community, id: String) = c.meetups.firstOrNull { it.id == id } ?: refuse(404, "Event not found.")
    /**
     * A missing reason defaults to "other", and any value outside the four known ones is refused.
     */
    private fun reason(body: JSONObject) = body.optString("reason", "other").takeIf { it in setOf("abuse", "spam", "privacy", "other") } ?: refuse(400, "Choose a reason for the report.")
    /**
     * A trimmed note of at least 3 characters, required for cancelling events and for every member
     * action.
     */
    private fun note(body: JSONObject) = body.optString("note").trim().takeIf { it.length >= 3 } ?: refuse(400, "Enter a reason of at least 3 characters.")

    /**
     * Each guard rejects the request when its rule fails and otherwise returns nothing. The order
     * of the calls decides which error is reported first.
     */
    private fun requireTerms(me: Account) { if (me.acceptedTerms != server.termsVersion) refuse(403, "Accept the community terms of use first.") }
    private fun requireLive(c: Community) { if (!c.live) refuse(409, "This community is not live.") }
    private fun requireMember(me: Account, c: Community) { if (c.active(me.userId) == null) refuse(403, "Only members of this community can do this.") }
    private fun requireManager(me: Account, c: Community) { if (!c.manager(me.userId)) refuse(403, "Only the community's managers can do this.") }
    /**
     * The founder must also be active.
     */
    private fun requireFounder(me: Account, c: Community) { if (c.active(me.userId)?.role != "founder") refuse(403, "Only the founder can do this.") }

    /** Sessions completed in the community in the last 7 days. */
    private fun weeklySessions(c: Community) = c.sessions.count { it.settled && it.end.isAfter(now().minus(Duration.ofDays(7))) }

    private fun catalog(me: Account, query: Map<String, String>): JSONObject {
        // Scope defaults to discover, which lists only live communities. joined needs an active
        // membership, and owned matches the current founder whatever the status.
        val scope = query["scope"].orEmpty().ifEmpty { "discover" }
        val category = query["category"].orEmpty().ifEmpty { "all" }
        val language = query["language"].orEmpty()
        // Search is a case-insensitive substring test on the name or the symbol, and a blank query
        // matches everything.
        val search = query["q"].orEmpty().trim().lowercase()
        var list = all.values.filter {
            when (scope) {
                "joined" -> it.active(me.userId) != null
                "owned" -> it.founderId == me.userId
                else -> it.live
            } && (category == "all" || it.category == category) && (language.isEmpty() || it.language == language) &&
                (search.isEmpty() || it.name.lowercase().contains(search) || it.symbol.lowercase().contains(search))
        }.sortedByDescending { it.createdAt }
        // The list is first ordered newest first, and the stable second sort keeps that order
        // among ties: with sort=members, two communities of 8 members appear newest first. Any
        // sort value other than members or recent orders by weekly sessions.
        list = when (query["sort"]) {
            "members" -> list.sortedByDescending { it.memberCount }
            "recent" -> list
            else -> list.sortedByDescending { weeklySessions(it) }
        }
        val offset = offset(query)
        // Returns pages of 12 from the offset, while total counts the whole filtered list.
        val items = JSONArray(list.drop(offset).take(12).map {
            val member = it.members[me.userId]
            JSONObject().put("id", it.id).put("name", it.name).put("symbol", it.symbol).put("category", it.category)
                .put("description", it.description).put("icon", it.icon).put("accent", it.accent).put("member_count", it.memberCount)
                .put("weekly_sessions", weeklySessions(it)).put("status", it.status)
                .nullable("my_status", member?.status).nullable("my_role", member?.role)
        })
        // Covers every community where the user is an active member or still holds a positive
        // balance, so credit earned before leaving is still listed.
        val balances = JSONArray(all.values.filter { it.active(me.userId) != null || (it.balances[me.userId] ?: 0L) > 0L }.map {
            JSONObject().put("id", it.id).put("symbol", it.symbol).put("balance_hundredths", it.balances[me.userId] ?: 0L)
        })
        return JSONObject().put("items", items).put("total", list.size).put("balances", balances)
            .put("accepted_current_terms", me.acceptedTerms == server.termsVersion).put("current_user_id", me.userId)
    }

    private val languages = setOf("tr", "en", "de", "fr", "es", "pt", "ru", "ar", "id", "hi", "zh", "ja")

    /** Checks and copies the nine identity fields of a create or an edit. */
    private fun identity(c: Community, body: JSONObject) {
        // Every field is checked before the first assignment, so a refused create or edit leaves
        // the community unchanged.
        val name = body.optString("name").trim()
        // Uppercased before the check, so "ab1" is stored as "AB1".
        val symbol = body.optString("symbol").trim().uppercase()
        val description = body.optString("description").trim()
        val rules = body.optString("rules").trim()
        if (name.length !in 3..60) refuse(400, "The name needs 3 to 60 characters.")
        // Requires a letter followed by 1 to 9 uppercase letters or digits. "X1" passes, while
        // "1X" and "A" fail.
        if (!symbol.matches(Regex("^[A-Z][A-Z0-9]{1,9}$"))) refuse(400, "Use a 2–10 character symbol starting with a letter, with uppercase letters or digits.")
        if (description.length !in 10..240) refuse(400, "The description needs 10 to 240 characters.")
        if (rules.length !in 10..1000) refuse(400, "The rules need 10 to 1000 characters.")
        // Symbols are unique across all communities of any status. The identity comparison with c
        // lets an edit keep its own symbol.
        if (all.values.any { it !== c && it.symbol == symbol }) refuse(409, "Another community already uses the symbol $symbol.")
        val category = body.optString("category", "community").takeIf { it in setOf("space", "nature", "technology", "community") } ?: refuse(400, "Choose a topic.")
        val language = body.optString("language", "en").takeIf { it in languages } ?: refuse(400, "Choose a language.")
        val icon = body.optString("icon", "orbit").takeIf { it in setOf("orbit", "leaf", "bolt", "people", "star", "code") } ?: refuse(400, "Choose an emblem.")
        // Uppercased first, so "#66d9ef" is accepted as "#66D9EF".
        val accent = body.optString("accent", "#66D9EF").uppercase().takeIf { it.matches(Regex("^#[0-9A-F]{6}$")) } ?: refuse(400, "Choose an emblem colour.")
        val joinMode = body.optString("join_mode", "open").takeIf { it in setOf("open", "approval") } ?: refuse(400, "Choose how members join.")
        c.name = name; c.symbol = symbol; c.description = description; c.rules = rules; c.category = category
        c.language = language; c.icon = icon; c.accent = accent; c.joinMode = joinMode
    }

    private fun create(me: Account, body: JSONObject): JSONObject {
        requireTerms(me)
        val request = body.optString("request_id")
        // A retried create with a request_id this account already used returns the first
        // community's id without creating another. Terms are still checked before the replay.
        me.created[request]?.let { return JSONObject().put("id", it) }
        if (!body.optBoolean("rules_accepted")) refuse(400, "Accept the founder responsibilities.")
        // The community begins pending with the caller as its active founder. It is visible to the
        // caller but not live.
        val community = Community(id(), me.userId, now())
        identity(community, body)
        community.members[me.userId] = Member(me.userId, "active", "founder", now())
        all[community.id] = community
        // Requests without an id are never recorded, so they are never replayed.
        if (request.isNotEmpty()) me.created[request] = community.id
        return JSONObject().put("id", community.id)
    }

    private fun edit(me: Account, c: Community, body: JSONObject): JSONObject {
        requireFounder(me, c)
        // The founder must send the revision last read, and a mismatch means another edit came
        // first.
        if (body.optInt("revision", -1) != c.revision) refuse(409, "This community was changed meanwhile. Open it again.")
        identity(c, body)
        // Any edit sends the community back to review and raises the revision. Joins and session
        // starts compare expected_revision with it, so joining with 1 after an edit to 2 is
        // refused with 409 until the rules are read again.
        c.status = "pending"; c.reviewNote = ""; c.revision += 1
        return JSONObject().put("id", c.id)
    }

    private fun join(me: Account, c: Community, body: JSONObject): JSONObject {
        requireTerms(me); requireLive(c)
        if (!body.optBoolean("rules_accepted")) refuse(400, "Accept the community rules.")
        if (body.optInt("expected_revision", -1) != c.revision) refuse(409, "The community rules changed. Read them again.")
        // A banned record blocks rejoining, and active or pending records count as duplicates.
        // Someone with no record, including one removed by leaving, rejection or unban, may join
        // again.
        when (c.members[me.userId]?.status) {
            "banned" -> refuse(403, "Your membership in this community is restricted.")
            "active" -> refuse(409, "You are already a member.")
            "pending" -> refuse(409, "Your join request is already pending.")
        }
        // Open communities admit the user at once. In approval mode the record stays pending until
        // a manager approves it, which also resets joinedAt.
        c.members[me.userId] = Member(me.userId, if (c.joinMode == "open") "active" else "pending", "member", now())
        return JSONObject()
    }

    private fun leave(me: Account, c: Community): JSONObject {
        val member = c.members[me.userId]
        // Banned users count as non-members here, while a pending request can be withdrawn this
        // way.
        if (member == null || member.status == "banned") refuse(400, "You are not a member of this community.")
        // The founder must first hand over the role through the transfer member action.
        if (member.role == "founder") refuse(409, "The founder cannot leave. Transfer ownership first.")
        c.members.remove(me.userId)
        return JSONObject()
    }

    private fun startSession(me: Account, c: Community, body: JSONObject): JSONObject {
        val request = body.optString("request_id")
        // A start repeated with the same request_id succeeds before any other check and creates no
        // new session, so a retry after success is not refused by the one-running-session rule.
        if (request.isNotEmpty() && c.sessions.any { it.userId == me.userId && it.requestId == request }) return JSONObject()
        requireTerms(me); requireLive(c); requireMember(me, c)
        if (body.optInt("expected_revision", -1) != c.revision) refuse(409, "The community changed. Refresh and try again.")
        // Allows only one unsettled session per user per community.
        if (c.sessions.any { it.userId == me.userId && !it.settled }) refuse(409, "A session is already running in this community.")
        // Sessions run 8 hours with a reward of SESSION_REWARD hundredths, which settle pays out.
        c.sessions += CommunitySession(me.userId, request, now(), now() + Duration.ofHours(8), SESSION_REWARD)
        return JSONObject()
    }

    /** The start of the task's current period: Monday 00:00 UTC for weekly tasks. */
    private fun periodStart(task: Task, memberSince: Instant): Instant {
        // Monday 00:00 UTC of the current week, taken from today's UTC date.
        val weekStart = LocalDate.ofInstant(now(), ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay().toInstant(ZoneOffset.UTC)
        // The latest of the mission's creation, the member's joinedAt and, for weekly missions,
        // the week start. Once missions use EPOCH so it never wins. A weekly mission created on a
        // Wednesday counts from Wednesday in that week and from Monday in later weeks.
        return listOf(task.createdAt, memberSince, if (task.cadence == "weekly") weekStart else Instant.EPOCH).max()
    }

    /**
     * Weekly missions key their claims by this week's Monday as an ISO date, once missions by
     * "once". A weekly reward can therefore be claimed once per UTC week, and a once reward a
     * single time.
     */
    private fun periodKey(task: Task) = if (task.cadence == "weekly")
        LocalDate.ofInstant(now(), ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString() else "once"

    /**
     * Only active members make progress.
     */
    private fun progress(me: Account, c: Community, task: Task): Int {
        val member = c.active(me.userId) ?: return 0
        val since = periodStart(task, member.joinedAt)
        // Sessions missions count settled sessions that ended after the period start. active_days
        // missions count distinct UTC days among the account's ledger entries after it, so ten
        // entries on one day count as 1.
        return if (task.kind == "sessions") c.sessions.count { it.userId == me.userId && it.settled && it.end.isAfter(since) }
        else me.ledger.filter { it.at.isAfter(since) }.map { utcDay(it.at) }.distinct().size
    }

    private fun claimed(me: Account, task: Task) = "${me.userId}/${periodKey(task)}" in task.claims

    /**
     * Requires all of: a live community, an enabled mission, an active member, a time before
     * endsAt, no claim yet for this period, and progress at least equal to the target.
     */
    private fun canClaim(me: Account, c: Community, task: Task) = c.live && task.enabled && c.active(me.userId) != null &&
        now().isBefore(task.endsAt) && !claimed(me, task) && progress(me, c, task) >= task.target

    private fun claim(me: Account, c: Community, id: String): JSONObject {
        val task = c.tasks.firstOrNull { it.id == id } ?: refuse(404, "Mission not found.")
        // Checked apart from canClaim only to report an already paid reward with its own message.
        if (claimed(me, task)) refuse(409, "This reward was already claimed.")
        if (!canClaim(me, c, task)) refuse(409, "This mission's goal is not complete.")
        // The claim key is recorded first, then the reward is added to the balance and to the
        // history, dated now.
        task.claims += "${me.userId}/${periodKey(task)}"
        c.balances.merge(me.userId, task.reward, Long::plus)
        c.history += Earning(me.userId, task.reward, "task", now())
        return JSONObject()
    }

    private fun createTask(me: Account, c: Community, body: JSONObject): JSONObject {
        requireManager(me, c); requireLive(c)
        val title = body.optString("title").trim(); val description = body.optString("description").trim()
        val kind = body.optString("kind")
        // cadence falls back to a recurrence field when absent.
        val cadence = body.optString("cadence").ifEmpty { body.optString("recurrence") }
        val target = body.optInt("target"); val days = body.optInt("duration_days"); val reward = body.optLong("reward_hundredths")
        if (title.length !in 2..100 || description.length !in 10..240) refuse(400, "The title needs 2 to 100 characters and the description 10 to 240.")
        if (kind !in setOf("sessions", "active_days") || cadence !in setOf("weekly", "once")) refuse(400, "Choose a goal type and whether it repeats weekly.")
        if (target !in 1..30 || days !in 1..90) refuse(400, "The target must be 1 to 30 and the duration 1 to 90 days.")
        // Rewards are in hundredths. The limit of 500 is shown as 5.00 by splitting it into whole
        // and two-digit parts.
        if (reward <= 0 || reward > MAX_TASK_REWARD) refuse(400, "The reward must be above zero and at most ${MAX_TASK_REWARD / 100}.${"%02d".format(MAX_TASK_REWARD % 100)}.")
        c.tasks += Task(id(), title, description, kind, target, reward, cadence, now(), now() + Duration.ofDays(days.toLong()))
        return JSONObject()
    }

    private fun messages(me: Account, c: Community): JSONObject {
        requireMember(me, c); requireLive(c)
        val since = now().minus(Duration.ofDays(30))
        // Returns only undeleted messages from the last 30 days, in posting order, without authors
        // the reader has blocked.
        return JSONObject().put("items", JSONArray(c.messages.filter { !it.deleted && it.at.isAfter(since) && it.userId !in me.blocked }.map { messageJson(c, it) }))
    }

    /**
     * role falls back to member when the author no longer has a record, for example after leaving.
     */
    private fun messageJson(c: Community, m: Message) = JSONObject().put("id", m.id).put("user_id", m.userId)
        .put("username", server.account(m.userId).username).put("message", m.text).put("created_at", m.at.toString())
        .put("kind", m.kind).put("role", c.members[m.userId]?.role ?: "member")

    private fun post(me: Account, c: Community, body: JSONObject): JSONObject {
        requireTerms(me); requireLive(c)
        val member = c.active(me.userId) ?: refuse(403, "Only members of this community can do this.")
        // A mute that is still in the future refuses posting and names its end time.
        member.mutedUntil?.takeIf { it.isAfter(now()) }?.let { refuse(403, "You are muted until $it.") }
        val text = body.optString("message").trim()
        if (text.isEmpty() || text.length > 500) refuse(400, "A message needs 1 to 500 characters.")
        val kind = body.optString("kind", "message")
        if (kind == "announcement" && !c.manager(me.userId)) refuse(403, "Only managers can publish announcements.")
        // Any kind other than announcement is stored as a plain message.
        c.messages += Message(id(), me.userId, text, if (kind == "announcement") kind else "message", now())
        return JSONObject()
    }

    private fun block(me: Account, userId: String, method: String): JSONObject {
        // The target must be an existing account. Blocks belong to the account and apply in every
        // community.
        if (server.accounts.values.none { it.userId == userId }) refuse(404, "User not found.")
        when (method) {
            "POST" -> { if (userId == me.userId) refuse(400, "You cannot block yourself."); me.blocked += userId }
            "DELETE" -> if (!me.blocked.remove(userId)) refuse(400, "This user is not blocked.")
            else -> refuse(404, "Unknown request.")
        }
        return JSONObject()
    }

    /**
     * A poll is open until a manager closes it or endsAt passes.
     */
    private fun pollOpen(poll: Poll) = !poll.closed && now().isBefore(poll.endsAt)

    private fun createPoll(me: Account, c: Community, body: JSONObject): JSONObject {
        requireTerms(me); requireManager(me, c); requireLive(c)
        val question = body.optString("question").trim()
        // Options are trimmed and blanks are dropped before counting. ["Yes", " ", "No"] gives two
        // options, stored as o1 Yes and o2 No.
        val options = body.optJSONArray("options")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty().filter { it.isNotEmpty() }
        val hours = body.optInt("duration_hours")
        if (question.length !in 3..150) refuse(400, "The question needs 3 to 150 characters.")
        if (options.size !in 2..6 || options.any { it.length > 60 }) refuse(400, "A poll needs 2 to 6 options of at most 60 characters.")
        if (hours !in 1..720) refuse(400, "The duration must be 1 to 720 hours.")
        c.polls += Poll(id(), question, options.mapIndexed { i, label -> "o${i + 1}" to label }, now() + Duration.ofHours(hours.toLong()))
        return JSONObject()
    }

    private fun vote(me: Account, c: Community, id: String, body: JSONObject): JSONObject {
        val poll = c.polls.firstOrNull { it.id == id } ?: refuse(404, "Poll not found.")
        requireTerms(me); requireLive(c); requireMember(me, c)
        // An existing vote is reported before a closed poll.
        if (me.userId in poll.votes) refuse(409, "Your vote cannot be changed.")
        if (!pollOpen(poll)) refuse(409, "This poll is closed.")
        val option = body.optString("option_id").takeIf { choice -> poll.options.any { it.first == choice } } ?: refuse(400, "Choose one of the options.")
        poll.votes[me.userId] = option
        return JSONObject()
    }

    /**
     * Registration is open only before the start, while the event is not cancelled and below
     * capacity, to active members of a live community who are not already listed.
     */
    private fun canJoin(me: Account, c: Community, m: Meetup) = c.live && m.status != "cancelled" && c.active(me.userId) != null &&
        me.userId !in m.attendees && now().isBefore(m.startsAt) && m.attendees.size < m.capacity

    private fun createMeetup(me: Account, c: Community, body: JSONObject): JSONObject {
        requireTerms(me); requireManager(me, c); requireLive(c)
        val title = body.optString("title").trim(); val description = body.optString("description").trim()
        // Instant.parse expects an ISO-8601 instant in UTC, and anything else is refused.
        val start = runCatching { Instant.parse(body.optString("starts_at")) }.getOrElse { refuse(400, "Use the year-month-day hour:minute date format.") }
        val hours = body.optInt("duration_hours"); val capacity = body.optInt("capacity")
        if (title.length !in 3..100 || description.length > 500) refuse(400, "The title needs 3 to 100 characters and the description at most 500.")
        // The start must be strictly after now and no more than 90 days ahead.
        if (!start.isAfter(now()) || start.isAfter(now() + Duration.ofDays(90))) refuse(400, "The start must be within the next 90 days.")
        if (hours !in 1..168 || capacity !in 1..99999) refuse(400, "The duration must be 1 to 168 hours and the capacity at least 1.")
        // Counts non-cancelled events that have not started yet, so past events no longer take one
        // of the 5 places.
        if (c.meetups.count { it.status != "cancelled" && it.startsAt.isAfter(now()) } >= 5) refuse(409, "Up to 5 upcoming events can be scheduled.")
        c.meetups += Meetup(id(), title, description, start, start + Duration.ofHours(hours.toLong()), capacity)
        return JSONObject()
    }

    private fun members(me: Account, c: Community, query: Map<String, String>): JSONObject {
        requireMember(me, c)
        // Only pending and banned are accepted as other states, and anything else lists active
        // members. Listing the other two states needs a manager.
        val state = query["state"].takeIf { it in setOf("pending", "banned") } ?: "active"
        if (state != "active") requireManager(me, c)
        val rank = mapOf("founder" to 0, "moderator" to 1)
        // Lists the founder first, then moderators, then members, each group by joinedAt
        // ascending, 25 per page.
        val list = c.members.values.filter { it.status == state }.sortedWith(compareBy({ rank[it.role] ?: 2 }, { it.joinedAt }))
        val offset = offset(query)
        return JSONObject().put("total", list.size).put("items", JSONArray(list.drop(offset).take(25).map { m ->
            JSONObject().put("user_id", m.userId).put("username", server.account(m.userId).username).put("role", m.role)
                .put("status", m.status).put("completed_sessions", c.sessions.count { it.userId == m.userId && it.settled })
                .nullable("muted_until", m.mutedUntil?.takeIf { it.isAfter(now()) }?.toString())
        }))
    }

    private fun manageMember(me: Account, c: Community, userId: String, body: JSONObject): JSONObject {
        requireManager(me, c)
        // Any record counts as a target, including pending and banned ones.
        val target = c.members[userId] ?: refuse(404, "This person is not a member.")
        val action = body.optString("action")
        // The note is read before anything else, so every action, approvals included, needs one of
        // at least 3 characters.
        val note = note(body)
        if (target.role == "founder") refuse(403, "The founder cannot be managed.")
        // Role changes and ownership transfer are for the founder alone, and moderators can act
        // only on plain members.
        if (action in setOf("promote", "demote", "transfer")) requireFounder(me, c)
        if (target.role == "moderator" && c.active(me.userId)?.role != "founder") refuse(403, "Only the founder can manage moderators.")
        // Refuses with 409 unless the target is in the given state.
        fun need(status: String) { if (target.status != status) refuse(409, "This action does not fit the member's state.") }
        // reject and unban delete the record so the person may join again, while ban keeps it to
        // block rejoining and drops the role and the mute. transfer makes the target founder and
        // the caller a moderator; getValue finds the caller's record because requireFounder
        // passed.
        when (action) {
            "approve" -> { need("pending"); target.status = "active"; target.joinedAt = now() }
            "reject" -> { need("pending"); c.members.remove(userId) }
            "unban" -> { need("banned"); c.members.remove(userId) }
            "mute" -> { need("active"); target.mutedUntil = now() + Duration.ofHours(24) }
            "unmute" -> { need("active"); target.mutedUntil = null }
            "ban" -> { need("active"); target.status = "banned"; target.role = "member"; target.mutedUntil = null }
            "promote" -> { need("active"); target.role = "moderator" }
            "demote" -> { need("active"); target.role = "member" }
            "transfer" -> { need("active"); target.role = "founder"; c.members.getValue(me.userId).role = "moderator"; c.founderId = userId }
            else -> refuse(400, "Unknown action.")
        }
        // Logged together with the note, and only after the action succeeds.
        c.moderation += JSONObject().put("action", action).put("by", me.userId).put("user_id", userId).put("note", note)
        return JSONObject()
    }

    private fun detail(me: Account, c: Community): JSONObject {
        val now = now()
        val member = c.members[me.userId]
        val manager = c.manager(me.userId)
        // Completed-session counts at which each level starts.
        val thresholds = listOf(0L, 10L, 25L, 50L, 100L, 200L, 400L, 800L, 1600L)
        val completed = c.completed.toLong()
        // The level is one plus the index of the last threshold reached. 30 completed sessions
        // reach 25 at index 2, giving level 3 with start 25 and target 50. From 1600 on, the level
        // is 9 and the target doubles the last threshold to 3200.
        val level = thresholds.indexOfLast { completed >= it } + 1
        val today = utcDay(now)
        // The invitation code is included only for managers.
        val community = JSONObject().put("id", c.id).put("name", c.name).put("symbol", c.symbol).put("status", c.status)
            .put("description", c.description).put("icon", c.icon).put("accent", c.accent).put("language", c.language)
            .put("category", c.category).put("rules", c.rules).put("revision", c.revision)
            .put("owner_username", server.account(c.founderId).username).put("review_note", c.reviewNote).put("join_mode", c.joinMode)
            .nullable("invite_code", if (manager) c.inviteCode else null).put("session_reward_hundredths", SESSION_REWARD)
        val stats = JSONObject().put("level", level).put("member_count", c.memberCount).put("completed", completed)
            .put("level_start", thresholds[level - 1]).put("level_target", thresholds.getOrElse(level) { thresholds.last() * 2 })
        val active = c.sessions.firstOrNull { it.userId == me.userId && !it.settled }
        val since = now.minus(Duration.ofDays(30))
        // daily lists seven days oldest first, from six days ago to today in UTC, each with the
        // settled sessions that ended that day. Announcements from the last 30 days are reversed
        // to put the newest first, since messages are appended in order.
        return JSONObject().put("community", community).put("stats", stats)
            .nullable("membership", member?.let { JSONObject().put("status", it.status).put("role", it.role) })
            .put("can_manage", manager).put("current_user_id", me.userId)
            .put("accepted_current_terms", me.acceptedTerms == server.termsVersion).put("server_time", now.toString())
            .put("balance_hundredths", c.balances[me.userId] ?: 0L)
            .nullable("active_session", active?.let {
                JSONObject().put("started_at", it.start.toString()).put("ends_at", it.end.toString()).put("reward_hundredths", it.reward)
            })
            .put("daily", JSONArray((6 downTo 0).map { back ->
                JSONObject().put("completed", c.sessions.count { it.settled && utcDay(it.end) == today.minusDays(back.toLong()) })
            }))
            .put("announcements", JSONArray(c.messages.filter { it.kind == "announcement" && !it.deleted && it.at.isAfter(since) }.reversed().map {
                JSONObject().put("username", server.account(it.userId).username).put("message", it.text).put("created_at", it.at.toString())
            }))
            .put("history", JSONArray(c.history.filter { it.userId == me.userId }.sortedByDescending { it.at }.take(30).map {
                // Contains the caller's latest 30 earnings, newest first.
                JSONObject().put("amount_hundredths", it.amount).put("reason", it.reason).put("earned_at", it.at.toString())
            }))
            .put("tasks", JSONArray(c.tasks.map {
                // progress, claimed and can_claim are computed for the caller at the moment of the
                // request.
                JSONObject().put("id", it.id).put("title", it.title).put("description", it.description).put("progress", progress(me, c, it))
                    .put("target", it.target).put("kind", it.kind).put("reward_hundredths", it.reward).put("cadence", it.cadence)
                    .put("ends_at", it.endsAt.toString()).put("claimed", claimed(me, it)).put("can_claim", canClaim(me, c, it))
                    .put("enabled", it.enabled).put("revision", it.revision)
            }))
            .put("polls", JSONArray(c.polls.map { poll ->
                JSONObject().put("id", poll.id).put("question", poll.question).put("ends_at", poll.endsAt.toString())
                    .put("is_open", pollOpen(poll)).put("total_votes", poll.votes.size).nullable("my_option", poll.votes[me.userId])
                    .put("options", JSONArray(poll.options.map { (id, label) ->
                        JSONObject().put("id", id).put("label", label).put("votes", poll.votes.values.count { it == id })
                    }))
            }))
            .put("meetups", JSONArray(c.meetups.map {
                JSONObject().put("id", it.id).put("title", it.title).put("description", it.description)
                    .put("starts_at", it.startsAt.toString()).put("ends_at", it.endsAt.toString()).put("participants", it.attendees.size)
                    .put("capacity", it.capacity).put("status", it.status).put("cancel_note", it.cancelNote)
                    .put("attending", me.userId in it.attendees).put("can_join", canJoin(me, c, it))
            }))
            .put("settings", JSONObject().put("max_task_reward_hundredths", MAX_TASK_REWARD))
            .put("pending_members", if (manager) c.members.values.count { it.status == "pending" } else 0)
    }

    companion object {
        const val SESSION_REWARD = 100L
        const val MAX_TASK_REWARD = 500L
    }
}
