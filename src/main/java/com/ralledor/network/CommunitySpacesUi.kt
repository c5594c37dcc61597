/*
 * Builds and runs an Android screen for community spaces inside one LinearLayout: a filtered,
 * paged catalog of communities and, once one is selected, a detail view with tabs for overview,
 * missions, chat, polls, events, members and management. Each screen is rebuilt from scratch by
 * render() out of cached JSON (catalog, data, messages, members), so handlers change fields and
 * then call render() or refresh(). Reads go through fetch() and writes through mutate(); both run
 * the injected api function on one background thread and post results back to the UI thread.
 * There, a generation counter drops stale reads, and the busy flag blocks new requests while a
 * write is pending. Joining, posting and similar actions first pass through ensureTerms(), and an
 * offset from the server clock lets tick() count down an active session and poll chat, until
 * dispose() stops the worker and silences late callbacks.
 */
package com.ralledor.network

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The api function is called with a path, an HTTP method name and an optional body, and it runs
 * only on the worker thread; any exception it throws becomes the error text shown to the user.
 * Some code compares the result of tr to its first argument to tell which language is active. day
 * selects the palette for every colour and drawable, and scrollTop is called after each navigation
 * so a new page starts at its top.
 */
class CommunitySpacesUi(
    private val activity: Activity,
    val root: LinearLayout,
    private val api: (String, String, JSONObject?) -> JSONObject,
    private val tr: (String, String) -> String,
    private val day: Boolean,
    private val scrollTop: () -> Unit,
) {
    /**
     * The id of the open community, or null while the catalog is shown; render() picks between the
     * two screens by this value alone, and endpoint() builds every per-community path from it.
     */
    private var selected: String? = null
    /**
     * The detail tab id; one of overview, tasks, chat, polls, meetups, members or manage, matched
     * by the when block in renderDetail().
     */
    private var section = "overview"
    /**
     * Progress or error text drawn near the top of the next render; fetch sets it before a request
     * and clears it when a current response arrives.
     */
    private var status = ""
    /**
     * Set only by mutate() while a write is in flight. Buttons, fetch() and mutate() all ignore
     * new work while it is true, so only one write can run at a time.
     */
    private var busy = false
    private var closed = false
    private var historyExpanded = false
    /**
     * Incremented by every fetch, mutate and dispose. A fetch callback applies its result only if
     * the counter still equals the value it captured, so a newer request makes older responses be
     * dropped.
     */
    private var generation = 0
    /**
     * Elapsed-realtime stamp of the last chat load; tick() also reuses it to throttle the refresh
     * after a session ends, so the two timers share one minimum gap.
     */
    private var lastChat = 0L

    /**
     * Last catalog response, kept while a community is open so goBack() can draw the list again
     * and the user id and terms flag stay available.
     */
    private var catalog: JSONObject? = null
    private var data: JSONObject? = null
    private var messages: JSONObject? = null
    /**
     * Current page of the member list, loaded separately from the detail data by loadMembers().
     */
    private var members: JSONObject? = null

    private var scope = "discover"
    private var category = "all"
    private var language = ""
    private var sort = "active"
    private var query = ""
    /**
     * Zero-based index of the first catalog item; every filter, scope or search change resets it
     * to 0 so results start at page one.
     */
    private var offset = 0
    private var memberState = "active"
    /**
     * Zero-based index into the member list, moved in steps of 25 by the paging buttons in
     * memberList().
     */
    private var memberOffset = 0
    /**
     * Chat text kept outside the EditText, because each render recreates the field; it is restored
     * from here and also stops tick() from polling chat while the user is typing.
     */
    private var chatDraft = ""
    /**
     * serverTime is the server clock parsed from the last detail response, and receivedAt is the
     * elapsed-realtime moment it arrived; serverNow() combines them.
     */
    private var receivedAt = 0L
    private var serverTime = 0L
    /**
     * Views of the current overview page that tick() updates; render() clears them because the old
     * views are discarded.
     */
    private var timer: TextView? = null
    private var progress: ProgressBar? = null
    /**
     * One background thread, so API calls run strictly one after another in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps a community id to the request id of a session start that has not yet succeeded, so a
     * retry after a failure sends the same request id.
     */
    private val sessionRequests = LinkedHashMap<String, String>()
    private val perPage = 12
    private var tab = "list"
    private var creatorPage = 0
    private var creator: JSONObject? = null
    private var message = ""

    /**
     * Getters, so the colour is looked up again on each use.
     */
    private val fg get() = BlockenixStyle.text(day)
    private val muted get() = BlockenixStyle.muted(day)
    private val accent get() = BlockenixStyle.accent(day)

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; with a density of 2.75,
     * dp(16) is 44 + 0.5, truncated to 44.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Yields an empty array when the source is null or the key holds no array, so callers can loop
     * without null checks.
     */
    private fun arr(source: JSONObject?, key: String) = source?.optJSONArray(key) ?: JSONArray()
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * The extension and this member both compile to a method objects(JSONArray), so the distinct
     * JVM name keeps them from clashing.
     */
    @JvmName("objectsOf") private fun objects(array: JSONArray) = array.objects()
    /**
     * Formats an amount stored in hundredths with two decimals in the device locale; 1234 becomes
     * 12.34, with a comma in locales that use one.
     */
    private fun money(value: Long) = String.format(Locale.getDefault(), "%.2f", value / 100.0)
    /**
     * Parses an ISO-8601 instant to epoch milliseconds, returning 0 for blank or malformed text.
     */
    private fun time(value: String) = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    /**
     * Shows an ISO instant as a short local date and time; if parsing fails, the raw text is
     * returned unchanged.
     */
    private fun date(value: String) = runCatching {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(Instant.parse(value).toEpochMilli()))
    }.getOrDefault(value)

    /**
     * Rounded, stroked background shared by cards, buttons and inputs; radius is in dp.
     */
    private fun shape(color: Int, radius: Int = 16) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), BlockenixStyle.stroke(day))
    }

    /**
     * Creates a text view with size in sp, the given colour and extra line spacing; bold uses a
     * medium sans-serif face.
     */
    private fun label(
        value: String,
        size: Int = 12,
        color: Int = fg,
        bold: Boolean = false,
    ) = TextView(activity).apply {
        text = value
        setTextSize(size.toFloat())
        setTextColor(color)
        setLineSpacing(dp(3).toFloat(), 1f)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }

    /**
     * A padded vertical container on the panel colour, the building block of every tile and
     * dialog.
     */
    private fun card() = column().apply {
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = shape(BlockenixStyle.panel(day))
    }

    /**
     * Full width, natural height.
     */
    private fun add(parent: LinearLayout, view: View, margin: Int = 10) =
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(margin) })
    /**
     * Member and extension form would both compile to add(LinearLayout, View, int), so this one
     * gets its own JVM name.
     */
    @JvmName("addTo") private fun LinearLayout.add(view: View, margin: Int = 10) = add(this, view, margin)

    /**
     * The click listener ignores taps while a write is pending. Callers that later replace the
     * listener with setOnClickListener lose that guard, which is why several dialogs check busy
     * themselves.
     */
    private fun button(title: String, primary: Boolean = false, action: () -> Unit) = Button(activity).apply {
        text = title
        isAllCaps = false
        textSize = 11f
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        setTextColor(if (primary) Color.WHITE else fg)
        background = shape(if (primary) 0xFF3265CF.toInt() else BlockenixStyle.inset(day), 12)
        setOnClickListener { if (!busy) action() }
    }

    /**
     * Active chips reuse the primary style, so the selected filter or tab is the one in the strong
     * colour.
     */
    private fun chip(title: String, active: Boolean = false, action: () -> Unit) =
        button(title, active, action)

    /**
     * Reports a failure three ways: kept in status for the next screen, shown as a long toast, and
     * drawn at once by render().
     */
    private fun error(message: String) {
        status = message
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        render()
    }

    /**
     * Prefixes a path with the open community, for example "/messages" becomes
     * communities/<id>/messages.
     */
    private fun endpoint(suffix: String = "") = "communities/${selected.orEmpty()}$suffix"
    /**
     * These read the cached detail response; with no detail loaded, all four return false.
     */
    private fun isMember() = data?.optJSONObject("membership")?.optString("status") == "active"
    private fun isFounder() = data?.optJSONObject("membership")?.optString("role") == "founder"
    private fun manager() = data?.optBoolean("can_manage") == true
    private fun live() = data?.optJSONObject("community")?.optString("status") == "approved"

    /**
     * After this, closed makes fetch, mutate and render return early, the counter bump voids
     * pending reads, and shutdown lets queued tasks finish without accepting new ones.
     */
    fun dispose() {
        closed = true
        generation += 1
        timer = null
        progress = null
        worker.shutdown()
    }

    fun canGoBack() = selected != null
    /**
     * Drops the community but keeps the filters and offset, so the catalog reloads on the same
     * page.
     */
    fun goBack() {
        selected = null
        data = null
        status = ""
        refresh()
        scrollTop()
    }

    /**
     * Loads either the open community or the catalog page, depending on selected. It does nothing
     * while closed or while a write is pending, because fetch() returns early then.
     */
    fun refresh() {
        // Captured before the request, so the response is stored by the selection it was asked
        // for, even if the user navigates meanwhile.
        val detail = selected
        // Only the free-text query is URL-encoded; the other values come from fixed choice lists,
        // and an empty language is sent as language= with no value.
        val path = detail?.let { "communities/$it" } ?: "communities?scope=$scope&category=$category&language=$language&sort=$sort&offset=$offset&q=${URLEncoder.encode(query, "UTF-8")}"
        fetch(path) { response ->
            if (detail == null) {
                catalog = response
            } else {
                data = response
                // Stores the server time and the local moment it arrived, so serverNow() can add
                // the elapsed time since.
                serverTime = time(response.optString("server_time"))
                receivedAt = SystemClock.elapsedRealtime()
                // A fresh detail response also reloads the open tab's side data; each of these
                // fetches bumps the counter, so this outer response has already been applied.
                if (section == "chat" && isMember() && live()) loadMessages()
                if (section == "members" && isMember()) loadMembers()
            }
            render()
        }
    }

    /**
     * Runs a GET on the worker and hands a current response to done on the UI thread; no response
     * is retried.
     */
    private fun fetch(path: String, done: (JSONObject) -> Unit) {
        if (closed || busy) return
        // Example: a request captures 3, then a tab change sends another that takes 4; when the
        // first reply arrives, 3 is not 4 and it is ignored.
        generation += 1
        val current = generation
        // Rendering before the call shows the updating text and keeps the user on the new section
        // while the request runs.
        status = tr("Güncelleniyor…", "Updating…")
        render()
        worker.execute {
            try {
                val response = api(path, "GET", null)
                activity.runOnUiThread {
                    // Responses superseded by a newer request are dropped.
                    if (!closed && current == generation) {
                        status = ""
                        done(response)
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    // Errors from superseded requests are also ignored, so only the latest read
                    // can show a toast.
                    if (!closed && current == generation) error(e.message ?: tr("Bağlantı kurulamadı.", "Could not connect."))
                }
            }
        }
    }

    /**
     * Sends a write and by default reloads the current screen after it. onError lets dialogs show
     * the message inline instead of toasting and re-rendering, which would close nothing but
     * redraw the page behind them.
     */
    private fun mutate(
        path: String,
        method: String = "POST",
        body: JSONObject? = null,
        onError: ((String) -> Unit)? = null,
        done: (JSONObject) -> Unit = { refresh() },
    ) {
        if (closed || busy) return
        // Bumping the generation drops any read still in flight; the write's own reply is applied
        // whatever the counter says.
        busy = true
        generation += 1
        status = tr("İşlem kaydediliyor…", "Saving…")
        // Unlike fetch, no render happens here, so progress is shown only as a short toast.
        Toast.makeText(activity, status, Toast.LENGTH_SHORT).show()
        worker.execute {
            try {
                val response = api(path, method, body)
                activity.runOnUiThread {
                    // busy is cleared before done runs, so the default refresh() inside done is
                    // not blocked.
                    if (!closed) {
                        busy = false
                        status = ""
                        done(response)
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (!closed) {
                        busy = false
                        val message = e.message ?: tr("İşlem tamamlanamadı.", "Could not complete the request.")
                        if (onError != null) onError(message) else error(message)
                    }
                }
            }
        }
    }

    /**
     * Looks the code up in upper case with the root locale, so a typed lowercase code matches,
     * then opens the community named in the response.
     */
    fun openInvite(code: String) {
        fetch("communities/invites/${URLEncoder.encode(code.uppercase(Locale.ROOT), "UTF-8")}") {
            open(it.getJSONObject("community").getString("id"))
        }
    }

    /**
     * Resets every per-community field, so data, tab and member paging from a previous community
     * never show under the new one.
     */
    private fun open(id: String) {
        selected = id
        section = "overview"
        data = null
        messages = null
        members = null
        status = ""
        memberOffset = 0
        memberState = "active"
        refresh()
        scrollTop()
    }

    /**
     * Discards all views and rebuilds the whole screen from cached state; any view reference kept
     * from before is stale afterwards.
     */
    private fun render() {
        if (closed) return
        root.removeAllViews()
        timer = null
        progress = null
        if (selected == null) renderCatalog() else renderDetail()
    }

    /**
     * Member roles and community statuses share one table; any unknown value, including an empty
     * string, is shown as a member.
     */
    private fun stateName(state: String) = when (state) {
        "founder" -> tr("Kurucu", "Founder")
        "moderator" -> tr("Moderatör", "Moderator")
        "banned" -> tr("Katılım kısıtlı", "Restricted")
        "suspended" -> tr("Duraklatıldı", "Suspended")
        "archived" -> tr("Arşivlendi", "Archived")
        "pending" -> tr("Onay bekliyor", "Awaiting approval")
        "rejected" -> tr("Düzenleme gerekiyor", "Changes required")
        "approved" -> tr("Yayında", "Live")
        else -> tr("Üye", "Member")
    }

    /**
     * Unlisted categories, including the value community, fall through to the generic label.
     */
    private fun categoryName(value: String) = when (value) {
        "technology" -> tr("Teknoloji", "Technology")
        "nature" -> tr("Doğa", "Nature")
        "space" -> tr("Uzay", "Space")
        "all" -> tr("Tüm konular", "All topics")
        else -> tr("Topluluk", "Community")
    }

    // Builds the community catalog screen: the hero, scope chips, search, filters,
    // community tiles, the paging controls and the balances card.
    private fun renderCatalog() {
        val hero = card()
        hero.addView(label(tr("BİRLİKTE KUR. BİRLİKTE BÜYÜT.", "BUILD IT. GROW TOGETHER."), 9, accent, true))
        add(hero, label(tr("Senin fikrin.\nSenin topluluğun.", "Your idea.\nYour community."), 27, fg, true), 8)
        add(hero, label(tr("İlgi alanlarını paylaşan insanlarla buluş. Kendi topluluk tokenini, görevlerini ve ortak hedeflerini oluştur.", "Meet people who share your interests. Create a community token, missions and shared goals."), 12, muted), 14)
        row().run {
            // Creating a community first requires the current terms, then opens the blank
            // application dialog.
            addView(button(tr("+ Topluluk kur", "+ Create community"), true) { ensureTerms { identityDialog() } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(button(tr("Davet kodu", "Invite code"), action = ::inviteDialog), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            hero.addView(this)
        }
        add(root, hero, 16)
        row().run {
            for ((id, name) in listOf("discover" to tr("Keşfet", "Discover"), "joined" to tr("Katıldıklarım", "Joined"), "owned" to tr("Kurduklarım", "Created"))) {
                // Changing scope restarts paging at 0 before reloading.
                addView(chip(name, scope == id) { scope = id; offset = 0; refresh() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(4) })
            }
            add(root, this)
        }
        row().run {
            val field = input(query, tr("Topluluk veya token ara", "Search community or token"), false)
            field.imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The keyboard search action and the button do the same thing: trim the text, reset
            // paging and reload.
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { query = field.text.toString().trim(); offset = 0; refresh(); true } else false
            }
            addView(field, LinearLayout.LayoutParams(0, dp(46), 1f))
            addView(button(tr("Ara", "Search")) { query = field.text.toString().trim(); offset = 0; refresh() }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)).apply { marginStart = dp(6) })
            add(root, this)
        }
        row().run {
            addView(button(categoryName(category)) {
                choose(tr("Konu", "Topic"), listOf("all", "space", "nature", "technology", "community").map { it to categoryName(it) }) { category = it; offset = 0; refresh() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // An empty language means no filter; other codes are shown by their display name in
            // the device locale.
            addView(button(if (language.isBlank()) tr("Tüm diller", "All languages") else Locale.forLanguageTag(language).displayLanguage) {
                choose(
                    tr("Dil", "Language"),
                    listOf("" to tr("Tüm diller", "All languages")) + listOf("tr", "en", "de", "fr", "es", "pt", "ru", "ar", "id", "hi", "zh", "ja").map { it to Locale.forLanguageTag(it).displayLanguage }
                ) { language = it; offset = 0; refresh() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(5) })
            addView(button(tr("Sırala", "Sort")) {
                choose(tr("Sıralama", "Sort"), listOf("active" to tr("Etkinlik", "Activity"), "members" to tr("Üye sayısı", "Members"), "recent" to tr("En yeni", "Newest"))) { sort = it; offset = 0; refresh() }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(5) })
            add(root, this)
        }
        if (status.isNotBlank()) add(root, label(status, 11, accent))
        val items = objects(arr(catalog, "items"))
        // The empty card appears only after a catalog has loaded, so it is not shown while the
        // first request runs.
        if (catalog != null && items.isEmpty()) {
            val empty = card()
            add(empty, label(tr("Burada ilk adımı sen atabilirsin.", "You can take the first step here."), 17, fg, true))
            empty.addView(label(tr(
                if (scope == "discover") "Henüz bu filtrede yayımlanmış topluluk yok. Başvurunu oluştur; yönetici onayından sonra burada görünsün."
                else "Toplulukları keşfet veya kendi topluluğunu oluştur.",
                if (scope == "discover") "No published communities match these filters. Submit yours for administrator approval."
                else "Discover communities or create your own."
            ), 12, muted))
            add(root, empty)
        }
        for (item in items) {
            val tile = card()
            row().run {
                // A tile without an accent falls back to a default colour; a malformed colour
                // string would make parseColor throw.
                addView(CommunityEmblem(activity, item.optString("icon"), Color.parseColor(item.optString("accent", "#66D9EF")), day), LinearLayout.LayoutParams(dp(52), dp(52)))
                addView(column().apply {
                    setPadding(dp(12), 0, 0, 0)
                    addView(label(item.getString("name"), 17, fg, true))
                    addView(label("${item.getString("symbol")} · ${categoryName(item.getString("category"))}", 10, accent, true))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                add(tile, this, 12)
            }
            add(tile, label(item.getString("description"), 12, muted), 12)
            add(tile, label("${item.optLong("member_count")} ${tr("üye", "members")}   ·   ${item.optLong("weekly_sessions")} ${tr("haftalık oturum", "weekly sessions")}", 11, fg, true))
            // A missing or null status may come through as blank or as the text null, and both
            // count as no membership.
            val member = item.optString("my_status").takeUnless { it == "null" || it.isNullOrBlank() }
            // The label appears for unpublished communities or when the user has any tie. Example:
            // approved with my_status pending shows the pending request text; approved with an
            // active role shows that role; a pending community shows its review status.
            if (item.optString("status") != "approved" || member != null) {
                val userState = if (item.optString("status") == "approved") {
                    if (member == "pending") tr("Katılım başvurun bekliyor", "Your join request is pending")
                    else stateName(item.optString("my_role"))
                } else stateName(item.optString("status"))
                add(tile, label(userState, 10, accent, true))
            }
            tile.addView(button(tr("Topluluğu aç →", "Open community →")) { open(item.getString("id")) })
            add(root, tile, 12)
        }
        catalog?.let { catalog ->
            val total = catalog.optInt("total")
            row().run {
                // Steps back one page of 12 without going below 0; from offset 5 it goes to 0.
                val previous = button("←") { if (offset > 0) { offset = (offset - perPage).coerceAtLeast(0); refresh(); scrollTop() } }
                previous.isEnabled = offset > 0
                addView(previous, LinearLayout.LayoutParams(dp(52), WRAP_CONTENT))
                // Shows a one-based range; with offset 12 and total 30 this reads 13–24 / 30, and
                // with total 0 it reads 0–0 / 0.
                addView(label("${if (total == 0) 0 else offset + 1}–${minOf(offset + perPage, total)} / $total", 11, muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                val next = button("→") { offset += perPage; refresh(); scrollTop() }
                // With offset 12 and total 30, 24 is below 30 so next is enabled; at offset 24 it
                // is not.
                next.isEnabled = offset + perPage < total
                addView(next, LinearLayout.LayoutParams(dp(52), WRAP_CONTENT))
                add(root, this)
            }
            // Each balance button opens its community, using the id carried with the balance.
            val balances = objects(arr(catalog, "balances"))
            if (balances.isNotEmpty()) {
                val wallet = card()
                add(wallet, label(tr("Topluluk bakiyelerim", "My community balances"), 16, fg, true))
                for (balance in balances) add(wallet, button("${balance.getString("symbol")}   ${money(balance.optLong("balance_hundredths"))}") { open(balance.getString("id")) }, 5)
                add(root, wallet)
            }
        }
        add(root, label(tr("Topluluk tokenleri uygulama içinde ayrı birikir; blokzincir varlığı değildir, transfer edilemez ve nakde çevrilemez.", "Community tokens accumulate separately within the app. They are not blockchain assets and cannot be transferred or redeemed for cash."), 10, muted))
    }

    /**
     * Draws the back button and status first, so they still show while the detail is loading;
     * everything else waits for data.
     */
    private fun renderDetail() {
        root.add(button(tr("← Topluluklara dön", "← Back to communities")) { goBack() })
        if (status.isNotBlank()) root.add(label(status, 11, accent))
        // Returns early while the detail is null, for example just after open() cleared it.
        val value = data ?: return; val c = value.getJSONObject("community"); val stats = value.getJSONObject("stats")
        // Header card with emblem, owner, language, category and member count. The level bar shows
        // progress within the current level: start 100, target 200 and 150 completed gives 50. The
        // divisor is at least 1, so equal start and target cannot divide by zero.
        root.add(card().apply { add(row().apply { addView(CommunityEmblem(activity, c.getString("icon"), Color.parseColor(c.getString("accent")), day, stats.optInt("level")), LinearLayout.LayoutParams(dp(72), dp(72))); addView(column().apply { setPadding(dp(13), 0, 0, 0); addView(label(c.getString("name"), 22, fg, true)); addView(label("${c.getString("symbol")} · ${stateName(c.getString("status"))}", 11, accent, true)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }, 13); add(label(c.getString("description"), 13, muted), 12); add(label("@${c.optString("owner_username", "—")}  ·  ${Locale.forLanguageTag(c.getString("language")).displayLanguage}  ·  ${categoryName(c.getString("category"))}", 10, muted)); add(label("${stats.optLong("member_count")} ${tr("üye", "members")}   ·   ${tr("Seviye", "Level")} ${stats.optInt("level")}", 13, fg, true)); val start = stats.optLong("level_start"); val target = stats.optLong("level_target"); val done = stats.optLong("completed"); add(bar((100 * (done - start) / (target - start).coerceAtLeast(1)).toInt()), 6); addView(label("${tr("Ortak hedef", "Shared goal")}: $done / $target ${tr("tamamlanan oturum", "completed sessions")}", 10, muted)) }, 12)
        // Unpublished communities get a status card, with the reviewer's note when there is one.
        if (!live()) root.add(card().apply {
            add(label(stateName(c.getString("status")), 16, accent, true))
            add(label(c.optString("review_note").takeIf { it.isNotBlank() } ?: tr(
                "Başvurun yönetici incelemesinde. Onaylanınca katılım, sohbet ve oturumlar açılır.",
                "Your application is under review. Membership, chat and sessions open after approval."
            ), 12, muted))
            // Only the founder can edit, and only while the application is pending or rejected.
            if (isFounder() && c.optString("status") in listOf("pending", "rejected")) add(button(tr("Başvuruyu düzenle", "Edit application")) { identityDialog(c) })
        })
        val membership = value.optJSONObject("membership")
        // Non-members of a live community see only the join area, rules and report button, then
        // the method returns before the tabs are built.
        if (!isMember() && live()) {
            if (membership?.optString("status") == "pending") {
                root.add(label(tr(
                    "Katılım başvurun kurucu onayını bekliyor.",
                    "Your join request is awaiting approval."
                ), 12, accent, true))
                root.add(button(tr("Başvuruyu geri çek", "Withdraw request")) {
                    confirm(tr(
                        "Katılım başvurusunu geri çek?",
                        "Withdraw your join request?"
                    )) { mutate(endpoint("/membership"), "DELETE") }
                })
            } else if (membership?.optString("status") == "banned") {
                root.add(label(tr(
                    "Bu topluluğa katılımın kısıtlı.",
                    "Your membership in this community is restricted."
                ), 12, accent, true))
            } else root.add(button(tr(
                if (c.optString("join_mode") == "open") "Topluluğa katıl"
                else "Katılım başvurusu yap",
                if (c.optString("join_mode") == "open") "Join community"
                else "Request membership"
            ), true) { ensureTerms { joinDialog() } })
            root.add(label(c.getString("rules"), 12, muted))
            // Returning here keeps the tab bar and tab content hidden from non-members.
            root.add(button(tr("Topluluğu bildir", "Report community")) { reportCommunity() }); return
        }
        root.add(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(row().apply {
            // The manage tab is listed only for managers. Picking chat or members starts that
            // tab's load before the redraw, and the immediate render shows the new tab while the
            // load runs.
            listOf("overview" to tr("Genel", "Overview"), "tasks" to tr("Görevler", "Missions"), "chat" to tr("Sohbet", "Chat"), "polls" to tr("Oylamalar", "Polls"), "meetups" to tr("Etkinlikler", "Events"), "members" to tr("Üyeler", "Members"), "manage" to tr("Yönetim", "Manage")).filter { it.first != "manage" || manager() }.forEach { (id, title) -> addView(chip(title, section == id) { section = id; if (id == "chat") loadMessages(); if (id == "members") loadMembers(); render(); scrollTop() }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).apply { marginEnd = dp(5) }) }
        }) }, 14)
        when (section) {
            "overview" -> overview(); "tasks" -> tasks(); "chat" -> chat(); "polls" -> polls(); "meetups" -> meetups(); "members" -> memberList(); "manage" -> manage()
        }
    }

    /**
     * Overview tab: wallet, session timer or start button, activity chart, level milestones,
     * announcements, token history and membership actions.
     */
    private fun overview() {
        val value = data ?: return; val c = value.getJSONObject("community"); val stats = value.getJSONObject("stats")
        root.add(card().apply {
            add(label(tr("Topluluk cüzdanım", "My community wallet"), 12, muted, true), 5)
            add(label("${money(value.optLong("balance_hundredths"))} ${c.getString("symbol")}", 29, fg, true), 12)
            val session = value.optJSONObject("active_session")
            if (session != null) {
                // Keeps the timer and bar in fields so tick() can update them; both start empty
                // and are filled by the tick() call at the end of this method.
                timer = label("", 23, accent, true); add(timer!!); progress = bar(0); add(progress!!)
                addView(label("${tr("Oturum sonunda", "At completion")} +${money(session.optLong("reward_hundredths"))} ${c.getString("symbol")}", 11, muted))
            } else if (live()) add(button(tr("8 saatlik token oturumu başlat", "Start a 8-hour token session"), true) {
                ensureTerms { startSession() }
            })
            add(label(tr(
                "Ana Blockenix bakiyenden ayrıdır. Ödül, sunucuda kayıtlı oturum tamamlanınca bu topluluğun bakiyesine eklenir.",
                "This is separate from your main Blockenix balance. The reward is added to this community balance when the recorded session completes on the server clock."
            ), 10, muted), 0)
        })
        // The chart gets one completed-session count for each entry of daily, in the order the
        // server sends them.
        root.add(card().apply { add(label(tr("Son 7 günün topluluk katkısı", "Community contribution over 7 days"), 14, fg, true)); addView(ActivityBars(activity, objects(arr(value, "daily")).map { it.optInt("completed") }, day), LinearLayout.LayoutParams(MATCH_PARENT, dp(94))); addView(label(tr("Tamamlanan oturumlar · UTC günleri", "Completed sessions · UTC days"), 9, muted)) })
        // A milestone is ticked once the level reaches its need; at level 3 the first three are
        // ticked and the gold frame is not.
        root.add(card().apply { add(label(tr("Birlikte açılan görünümler", "Community appearance milestones"), 14, fg, true)); listOf(1 to tr("Topluluk amblemi", "Community emblem"), 2 to tr("Parlak amblem çerçevesi", "Luminous emblem frame"), 3 to tr("Gümüş topluluk çerçevesi", "Silver community frame"), 5 to tr("Altın topluluk çerçevesi", "Gold community frame")).forEach { (need, name) -> add(label("${if (stats.optInt("level") >= need) "✓" else "○"}  $name · ${tr("Seviye", "Level")} $need", 11, if (stats.optInt("level") >= need) accent else muted), 6) } })
        objects(arr(value, "announcements")).forEach { root.add(card().apply { add(label("${tr("DUYURU", "ANNOUNCEMENT")} · @${it.getString("username")}", 9, accent, true)); add(label(it.getString("message"), 13)); addView(label(date(it.getString("created_at")), 9, muted)) }) }
        // History shows 5 entries collapsed and up to 30 expanded; the toggle appears only when
        // there are more than 5.
        objects(arr(value, "history")).takeIf { it.isNotEmpty() }?.let { items -> root.add(card().apply {
            add(label(tr("Token hareketlerim", "My token activity"), 14, fg, true))
            items.take(if (historyExpanded) 30 else 5).forEach {
                add(label("+${money(it.optLong("amount_hundredths"))} ${c.getString("symbol")}  ·  ${if (it.optString("reason") == "session") tr("Oturum", "Session") else tr("Görev", "Mission")}\n${date(it.optString("earned_at"))}", 11, muted))
            }
            if (items.size > 5) addView(button(if (historyExpanded) tr("Daha az", "Show less") else tr("Son 30 hareket", "Last 30 entries")) {
                historyExpanded = !historyExpanded; render()
            })
        }) }
        root.add(button(tr("Topluluk kurallarını oku", "Read community rules")) { showText(tr("Topluluk kuralları", "Community rules"), c.getString("rules")) })
        // Founders get no leave button; for others, leaving goes back to the catalog instead of
        // reloading this community.
        if (!isFounder()) root.add(button(tr("Topluluktan ayrıl", "Leave community")) { confirm(tr("Topluluktan ayrılmak istiyor musun?", "Leave this community?")) { mutate(endpoint("/membership"), "DELETE") { goBack() } } })
        root.add(button(tr("Topluluğu bildir", "Report community")) { reportCommunity() }); tick()
    }

    /**
     * Missions tab; managers of a live community also get a create button.
     */
    private fun tasks() {
        if (manager() && live()) {
            add(root, button(tr("+ Görev oluştur", "+ Create mission"), true) { taskDialog() })
        }
        add(root, label(tr("Görevler sunucu kayıtlarından hesaplanır. Haftalık dönem pazartesi UTC 00:00'da yenilenir. Kazanılan token bu topluluğa aittir.", "Missions use server records. Weekly periods reset Monday at 00:00 UTC. Rewards belong to this community."), 10, muted))
        val tasks = objects(arr(data, "tasks"))
        if (tasks.isEmpty()) add(root, label(tr("Henüz görev oluşturulmadı.", "No missions yet."), 13, muted))
        tasks.forEach { task ->
            val row = card()
            add(row, label(task.getString("title"), 16, fg, true))
            add(row, label(task.getString("description"), 12, muted))
            val progress = task.optInt("progress")
            val target = task.optInt("target")
            // Progress as a percentage; 2 of 3 gives 66 because of integer division, and a target
            // of 0 is treated as 1.
            add(row, bar(progress * 100 / target.coerceAtLeast(1)), 6)
            val metric = if (task.optString("kind") == "sessions") tr("Tamamlanan topluluk oturumu", "Completed community sessions") else tr("Giriş ödülü alınan gün", "Days with a sign-in reward")
            add(row, label("$progress / $target · $metric", 10, muted))
            // The detail is always loaded when this tab is drawn, since renderDetail() returns
            // before calling tasks() otherwise.
            val reward = money(task.optLong("reward_hundredths")) + " " + data!!.getJSONObject("community").getString("symbol")
            val cadence = if (task.optString("cadence") == "weekly") tr("Haftalık", "Weekly") else tr("Bir kez", "Once")
            add(row, label("+$reward · $cadence", 12, accent, true))
            add(row, label(tr("Bitiş: ", "Ends: ") + date(task.optString("ends_at")), 10, muted))
            // A claimed mission shows a receipt, a claimable one a button, and anything else the
            // reason it cannot be claimed.
            if (task.optBoolean("claimed")) {
                add(row, label(tr("✓ Ödül alındı", "✓ Reward received"), 12, accent, true))
            } else if (task.optBoolean("can_claim") && live()) {
                add(row, button(tr("Ödülü al", "Claim reward"), true) {
                    mutate(endpoint("/tasks/${task.getString("id")}/claim"))
                })
            } else {
                val reason = when {
                    !task.optBoolean("enabled") -> tr("Görev duraklatıldı", "Mission paused")
                    // Expiry is checked against the estimated server time, so a wrong device clock
                    // does not change the result.
                    time(task.optString("ends_at")) <= serverNow() -> tr("Süresi bitti", "Expired")
                    else -> tr("Hedefi tamamla", "Complete the goal")
                }
                add(row, label(reason, 10, muted))
            }
            if (manager()) {
                row.addView(button(
                    if (task.optBoolean("enabled")) tr("Görevi duraklat", "Pause mission")
                    else tr("Görevi aç", "Enable mission")
                ) {
                    // The toggle sends the revision it was drawn with, along with the flipped
                    // enabled flag.
                    mutate(
                        endpoint("/tasks/${task.getString("id")}"), "PUT",
                        JSONObject()
                            .put("revision", task.getInt("revision"))
                            .put("enabled", !task.optBoolean("enabled"))
                    )
                })
            }
            add(root, row)
        }
    }

    /**
     * Chat is loaded only for members of a live community; otherwise the call does nothing.
     */
    private fun loadMessages() {
        if (!isMember() || !live()) return
        fetch(endpoint("/messages")) { response ->
            messages = response
            // Also restarts the 20-second auto-poll interval in tick().
            lastChat = SystemClock.elapsedRealtime()
            render()
        }
    }

    /**
     * Chat tab: messages with report, block and remove actions, an empty hint, the composer and
     * the buttons to refresh or manage blocks.
     */
    private fun chat() {
        if (!live()) {
            add(root, label(tr("Topluluk yeniden açıldığında sohbet kullanılabilir.", "Chat will be available when the community reopens."), 12, muted))
            return
        }
        add(root, label(tr("Mesajlar 30 gün saklanır. Bildir ve engelle seçenekleri mesajın altında bulunur.", "Messages are retained for 30 days. Report and block controls are below each message."), 10, muted))
        // The user id comes from the detail response, or from the catalog when the detail lacks
        // it.
        val currentUser = data?.optString("current_user_id") ?: catalog?.optString("current_user_id")
        objects(arr(messages, "items")).forEach { message ->
            val row = card()
            val prefix = if (message.optString("kind") == "announcement") tr("Duyuru", "Announcement")
            else stateName(message.optString("role"))
            add(row, label("@${message.getString("username")} · $prefix", 11, accent, true), 6)
            add(row, label(message.getString("message"), 14), 7)
            add(row, label(date(message.getString("created_at")), 9, muted))
            val actions = row()
            // Report and block are offered only on other people's messages.
            if (message.optString("user_id") != currentUser) {
                actions.addView(button(tr("Bildir", "Report")) { reportMessage(message) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                actions.addView(button(tr("Engelle", "Block")) {
                    block(message.getString("user_id"), message.getString("username"))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(4) })
            }
            // Managers can remove any message; others can remove only their own.
            if (manager() || message.optString("user_id") == currentUser) {
                actions.addView(button(tr("Kaldır", "Remove")) {
                    confirm(tr("Bu mesaj kaldırılsın mı?", "Remove this message?")) {
                        mutate(endpoint("/messages/${message.getString("id")}"), "DELETE")
                    }
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(4) })
            }
            row.addView(actions)
            add(root, row, 8)
        }
        if (messages != null && arr(messages, "items").length() == 0) {
            add(root, label(tr("Sohbeti sen başlatabilirsin.", "You can start the conversation."), 14, muted))
        }
        val composer = card()
        // The field is refilled from chatDraft, and each keystroke writes back, so the text
        // survives redraws and is what Send posts.
        val input = input(chatDraft, tr("Mesajını yaz…", "Write a message…"), multi = true)
            .apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        chatDraft = s.toString()
                    }
                    override fun afterTextChanged(s: Editable?) {}
                })
            }
        add(composer, input)
        val announcement = CheckBox(activity).apply {
            text = tr("Duyuru olarak yayınla", "Publish as announcement")
            setTextColor(fg)
            textSize = 11f
        }
        // Only managers see the announcement box; an unseen box stays unchecked, so others always
        // send the message kind.
        if (manager()) add(composer, announcement)
        composer.addView(button(tr("Gönder", "Send"), true) {
            // Blank drafts are ignored before the terms check.
            if (chatDraft.isBlank()) return@button
            ensureTerms {
                // The draft is cleared only on success, so a failed send keeps the text for
                // another try.
                mutate(
                    endpoint("/messages"),
                    body = JSONObject()
                        .put("message", chatDraft)
                        .put("kind", if (announcement.isChecked) "announcement" else "message"),
                    done = {
                        chatDraft = ""
                        refresh()
                    }
                )
            }
        })
        add(root, composer)
        // A manual reload; it does nothing unless the user is a member of a live community.
        add(root, button(tr("Mesajları yenile", "Refresh messages")) { loadMessages() })
        add(root, button(tr("Engellenen kullanıcıları yönet", "Manage blocked users")) { blockedUsers() })
    }

    /**
     * Polls tab: each poll lists its options with counts and bars, vote buttons while eligible,
     * and a close button for managers.
     */
    private fun polls() {
        if (manager() && live()) {
            add(root, button(tr("+ Oylama oluştur", "+ Create poll"), true) { pollDialog() })
        }
        val list = objects(arr(data, "polls"))
        if (list.isEmpty()) add(root, label(tr("Henüz oylama yok.", "No polls yet."), 13, muted))
        list.forEach { poll ->
            val row = card()
            add(row, label(poll.getString("question"), 17, fg, true))
            add(row, label(date(poll.getString("ends_at")) + " · " + if (poll.optBoolean("is_open")) tr("Oylama açık", "Poll open") else tr("Tamamlandı", "Closed"), 10, muted))
            val total = poll.optLong("total_votes")
            // A blank value or the literal "null" means no vote has been cast yet
            val myVote = poll.optString("my_option").takeIf { it.isNotBlank() && it != "null" }
            val options = poll.getJSONArray("options")
            objects(options).forEach { option ->
                val votes = option.optLong("votes")
                // Percent is truncated; 1 vote of 3 shows 33. With no votes every option shows 0.
                val percent = if (total == 0L) 0 else ((votes * 100) / total).toInt()
                val mine = if (myVote == option.getString("id")) "✓ " else ""
                add(row, label("$mine${option.getString("label")}  ·  $votes (%$percent)", 12, fg, myVote == option.getString("id")), 5)
                add(row, bar(percent), 8)
                // Vote buttons appear only on open polls the user has not voted in, inside a live
                // community.
                if (poll.optBoolean("is_open") && myVote == null && live()) {
                    add(row, button(tr("Bu seçeneğe oy ver", "Vote for this option")) {
                        ensureTerms {
                            confirm(
                                option.getString("label") + "\n" +
                                    tr("Oyun kaydedildikten sonra değiştirilemez.", "Your vote cannot be changed after submission.")
                            ) {
                                mutate(
                                    endpoint("/polls/${poll.getString("id")}/vote"),
                                    body = JSONObject().put("option_id", option.getString("id"))
                                )
                            }
                        }
                    })
                }
            }
            add(row, label("$total ${tr("oy · Hesap başına tek oy", "votes · One vote per account")}", 10, muted))
            if (manager() && poll.optBoolean("is_open")) {
                row.addView(button(tr("Oylamayı kapat", "Close poll")) {
                    confirm(tr("Oylama kapatılsın mı?", "Close this poll?")) {
                        mutate(endpoint("/polls/${poll.getString("id")}/close"))
                    }
                })
            }
            add(root, row)
        }
    }

    /**
     * Events tab; managers of a live community can schedule new ones.
     */
    private fun meetups() {
        if (manager() && live()) add(
            root,
            button(tr("+ Etkinlik planla", "+ Schedule event"), primary = true) { meetupDialog() }
        )
        add(
            root,
            label(tr("Tarihler telefonunun saat diliminde gösterilir. Etkinliğe katılım token ödülü vermez.", "Dates use your device time zone. Event attendance does not grant tokens."), 10, muted)
        )
        val items = objects(arr(data, "meetups"))
        if (items.isEmpty()) add(root, label(tr("Henüz etkinlik planlanmadı.", "No events scheduled yet."), 13, muted))
        for (m in items) {
            val c = card()
            add(c, label(m.getString("title"), 18, fg, true))
            add(c, label(m.getString("description"), 12, muted))
            add(c, label(date(m.getString("starts_at")) + " → " + date(m.getString("ends_at")), 11, accent, true))
            // Fill ratio of the event; 40 participants and capacity 50 gives 80, and a capacity of
            // 0 is treated as 1.
            val ratio = ((m.optLong("participants") * 100) / m.optInt("capacity").coerceAtLeast(1)).toInt()
            add(c, bar(ratio), 6)
            add(c, label(m.optLong("participants").toString() + " / " + m.optInt("capacity").toString() + " " + tr("katılımcı", "participants"), 11, muted))
            if (m.optString("status") == "cancelled") {
                add(c, label(tr("Etkinlik iptal edildi", "Event cancelled"), 12, accent, true))
                add(c, label(m.optString("cancel_note"), 11, muted))
            } else {
                // Attendees can withdraw; others can join only when the server allows it and the
                // community is live; otherwise registration shows as closed.
                if (m.optBoolean("attending")) add(
                    c,
                    button(tr("✓ Katılıyorum · Vazgeç", "✓ Attending · Withdraw")) {
                        mutate(endpoint("/meetups/${m.getString("id")}/membership"), "DELETE")
                    }
                ) else if (m.optBoolean("can_join") && live()) add(
                    c,
                    button(tr("Etkinliğe katıl", "Join event"), primary = true) {
                        ensureTerms { mutate(endpoint("/meetups/${m.getString("id")}/join")) }
                    }
                ) else add(c, label(tr("Katılım süresi kapandı", "Registration closed"), 11, muted))
                if (manager()) add(c, button(tr("Etkinliği iptal et", "Cancel event")) {
                    // The cancel note is required. Server errors show inside the note dialog,
                    // which closes only on success.
                    noteDialog(tr("İptal nedenini yaz", "Enter the cancellation reason")) { note, d, e ->
                        mutate(endpoint("/meetups/${m.getString("id")}/cancel"), body = JSONObject().put("note", note), onError = { e.text = it }) { d.dismiss(); refresh() }
                    }
                })
            }
            c.addView(button(tr("Katılımcıları görüntüle", "View participants")) { meetupMembers(m.getString("id"), 0) })
            add(root, c)
        }
    }

    /**
     * Opens a dialog for one page of participants; the paging buttons close it and fetch the
     * neighbouring page, which opens a new dialog.
     */
    private fun meetupMembers(id: String, offset: Int) {
        fetch(endpoint("/meetups/$id/members?offset=$offset")) { data ->
            dialog(tr("Etkinlik katılımcıları", "Event participants")) { body, dlg, _, _ ->
                for (m in objects(arr(data, "items"))) add(body, label("@" + m.getString("username"), 14, fg, true))
                add(body, label("${data.optInt("total")} ${tr("katılımcı", "participants")}", 11, muted))
                // Participants are paged 50 at a time
                if (offset > 0) add(body, button(tr("← Önceki", "← Previous")) { dlg.dismiss(); meetupMembers(id, (offset - 50).coerceAtLeast(0)) })
                if (offset + 50 < data.optInt("total")) add(body, button(tr("Sonraki →", "Next →")) { dlg.dismiss(); meetupMembers(id, offset + 50) })
            }
        }
    }

    /**
     * Loads one page of members filtered by the chosen state.
     */
    private fun loadMembers() {
        fetch(endpoint("/members?state=${memberState}&offset=$memberOffset")) {
            members = it
            render()
        }
    }

    /**
     * Members tab; only managers get the state filter chips, so other users always see the active
     * list.
     */
    private fun memberList() {
        if (manager()) {
            val filters = row()
            listOf("active" to tr("Üyeler", "Members"), "pending" to tr("Başvurular", "Requests"), "banned" to tr("Kısıtlı", "Banned")).forEach { (key, name) ->
                filters.addView(
                    chip(name, memberState == key) { memberState = key; memberOffset = 0; loadMembers() },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(4) }
                )
            }
            add(root, filters)
        }
        // The user's own id, used to hide the block button on their own row.
        val me = data?.optString("current_user_id") ?: catalog?.optString("current_user_id")
        for (m in objects(arr(members, "items"))) {
            val c = card()
            add(c, label("@" + m.getString("username"), 16, fg, true), 5)
            add(c, label(stateName(m.getString("role")) + " · " + m.optLong("completed_sessions") + " " + tr("katkı oturumu", "contribution sessions"), 11, muted))
            // A missing or null mute time counts as not muted.
            if (m.optString("muted_until").takeIf { it != "null" && it.isNotBlank() } != null)
                add(c, label(tr("Sessiz: ", "Muted until: ") + date(m.getString("muted_until")), 10, accent))
            // Founders cannot be managed from this list.
            if (manager() && m.optString("role") != "founder") add(c, button(tr("Üyeyi yönet", "Manage member")) { memberActions(m) })
            if (m.optString("user_id") != me) c.addView(button(tr("Kullanıcıyı engelle", "Block user")) { block(m.getString("user_id"), m.getString("username")) })
            add(root, c)
        }
        members?.let {
            val total = it.optInt("total")
            // Members are paged 25 at a time
            add(root, label("${if (total == 0) 0 else memberOffset + 1}–${minOf(memberOffset + 25, total)} / $total", 10, muted))
            val nav = row()
            // Paging moves by 25 and stops at 0; with offset 25 and total 60 the label reads 26–50
            // / 60 and next stays enabled.
            val previous = button("←") { memberOffset = (memberOffset - 25).coerceAtLeast(0); loadMembers() }
            previous.isEnabled = memberOffset > 0
            nav.addView(previous, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val next = button("→") { memberOffset += 25; loadMembers() }
            next.isEnabled = memberOffset + 25 < total
            nav.addView(next, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            add(root, nav)
        }
    }

    /**
     * Builds the actions allowed for the member's status: approve or reject for requests, lifting
     * a ban for banned users, and moderation for everyone else. Promote, demote and transfer are
     * added only for the founder. Every action then needs a reason note.
     */
    private fun memberActions(m: JSONObject) {
        val actions = mutableListOf<Pair<String, String>>()
        when (m.optString("status")) {
            "pending" -> {
                actions += "approve" to tr("Katılımı onayla", "Approve membership")
                actions += "reject" to tr("Başvuruyu reddet", "Reject request")
            }
            "banned" -> actions += "unban" to tr("Yasağı kaldır", "Lift ban")
            else -> {
                actions += "mute" to tr("24 saat sustur", "Mute for 24 hours")
                actions += "unmute" to tr("Susturmayı kaldır", "Unmute")
                actions += "ban" to tr("Topluluktan yasakla", "Ban from community")
                if (isFounder()) {
                    val promoted = m.optString("role") == "moderator"
                    // A moderator is offered demote and anyone else promote.
                    actions += (if (promoted) "demote" else "promote") to if (promoted) tr("Moderatörlüğü kaldır", "Remove moderator") else tr("Moderatör yap", "Make moderator")
                    actions += "transfer" to tr("Kuruculuğu devret", "Transfer ownership")
                }
            }
        }
        // The chosen action key and note are sent to the member's endpoint; the note dialog stays
        // open and shows the error if the request fails.
        choose("@" + m.getString("username"), actions) { action ->
            noteDialog(tr("İşlem nedenini yaz", "Enter the reason")) { note, dialog, error ->
                mutate(endpoint("/members/" + m.getString("user_id")), body = JSONObject().put("action", action).put("note", note), onError = { error.text = it }) { dialog.dismiss(); refresh() }
            }
        }
    }

    // The management panel, starting a session, the timer tick, and the dialog helpers used by them.

    private fun manage() {
        // The detail is always loaded here, since renderDetail() returns before reaching this tab
        // without it.
        val data = data!!; val c = data.getJSONObject("community")
        add(root, label(tr("Bekleyen katılım başvurusu: ", "Pending join requests: ") + data.optInt("pending_members"), 14, fg, true))
        // Switches to the members tab with the pending filter; the fetch in loadMembers() renders
        // at once, so the tab changes before the list arrives.
        add(root, button(tr("Katılım başvurularını incele", "Review join requests")) { section = "members"; memberState = "pending"; memberOffset = 0; loadMembers() })
        // The invite card appears only when the response carries a real code.
        c.optString("invite_code").takeIf { it.isNotBlank() && it != "null" }?.let { invite ->
            val card = card(); add(card, label(tr("Davet bağlantısı", "Invite link"), 14, fg, true)); add(card, label(invite, 19, accent, true))
            // Shares plain text with the community name and an invite link through the system
            // chooser.
            add(card, button(tr("Daveti paylaş", "Share invitation"), true) { activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, c.getString("name") + "\nhttps://spaces.example/community.html?invite=" + invite) }, tr("Topluluğunu paylaş", "Share community"))) })
            // Only the founder can rotate; the confirm text warns that the old link stops working.
            if (isFounder()) card.addView(button(tr("Davet kodunu yenile", "Rotate invite code")) { confirm(tr("Eski davet bağlantısı geçersiz olacak.", "The old invitation link will stop working.")) { mutate(endpoint("/invite/rotate")) } })
            add(root, card)
        }
        if (isFounder()) {
            add(root, button(tr("Topluluk bilgilerini düzenle", "Edit community details")) { identityDialog(c) })
            add(root, label(tr("İsim, logo veya kural değişiklikleri yeniden yönetici onayına gönderilir. Önceden kazanılan tokenler korunur.", "Identity and rule changes go through administrator approval again. Previously earned tokens are preserved."), 10, muted))
            // Archiving is offered to the founder, after a confirm that explains what closes.
            add(root, button(tr("Topluluğu arşivle", "Archive community")) { confirm(tr("Yeni katılım, sohbet ve oturumlar kapanacak. Başlamış oturumların ödülleri korunur.", "New membership, chat and sessions will close. Started session rewards are preserved.")) { mutate(endpoint("/archive")) } })
        }
        if (!isFounder()) add(root, button(tr("Topluluktan ayrıl", "Leave community")) { confirm(tr("Topluluktan ayrılmak istiyor musun?", "Leave this community?")) { mutate(endpoint("/membership"), "DELETE") { goBack() } } })
    }

    /**
     * Confirms the reward, then starts a session using the community revision from the loaded
     * detail.
     */
    private fun startSession() {
        val data = data!!; val c = data.getJSONObject("community"); val id = selected ?: return
        confirm("8 " + tr("saat", "hours") + " · +" + money(c.optLong("session_reward_hundredths")) + " " + c.getString("symbol") + "\n" + tr("Bu ödül yalnızca bu toplulukta birikir. Reklam gerekmez; oturum kendiliğinden tekrarlanmaz.", "This reward accumulates only in this community. No ad is required and sessions do not restart automatically.")) {
            // Reuses the pending request id for this community if a previous attempt failed, so
            // the same start is not sent under two ids.
            val request = sessionRequests.getOrPut(id) { UUID.randomUUID().toString() }
            // Only success clears the id; on failure the default error path keeps it for the next
            // try.
            mutate(endpoint("/sessions"), body = JSONObject().put("request_id", request).put("expected_revision", c.getInt("revision"))) { sessionRequests.remove(id); refresh() }
        }
    }

    /**
     * Estimated server time; with serverTime 1,000,000, receivedAt 5,000 and now 8,000 elapsed,
     * the result is 1,003,000.
     */
    private fun serverNow() = serverTime + SystemClock.elapsedRealtime() - receivedAt
    /**
     * Updates the session countdown and bar, and may trigger reloads. It does nothing while
     * disposed or while the root is hidden, so a screen out of view starts no requests.
     */
    fun tick() {
        if (closed || root.visibility != View.VISIBLE || !root.isShown) return
        data?.optJSONObject("active_session")?.let { s ->
            val end = time(s.optString("ends_at")); val start = time(s.optString("started_at"))
            // Remaining whole seconds, rounded up; 3,601,500 ms left becomes 3602 s, shown as
            // 01:00:02, and an elapsed end shows 00:00:00.
            val left = (end - serverNow()).coerceAtLeast(0).let { (it + 999) / 1000 }
            timer?.text = "%02d:%02d:%02d".format(Locale.getDefault(), left / 3600, left / 60 % 60, left % 60)
            // Share of the session elapsed, clamped to 0–100; a zero-length session counts as
            // length 1.
            progress?.progress = ((serverNow() - start) * 100 / (end - start).coerceAtLeast(1)).toInt().coerceIn(0, 100)
            // Once the countdown reaches zero, the detail is reloaded at most once per minute to
            // pick up the finished session; it shares lastChat with chat polling.
            if (left == 0L && !busy && SystemClock.elapsedRealtime() - lastChat > 60_000) { lastChat = SystemClock.elapsedRealtime(); refresh() }
        }
        // Polls chat every 20 seconds while the chat tab is open, the draft is empty and no write
        // is pending.
        if (selected != null && section == "chat" && live() && isMember() && chatDraft.isBlank() && !busy && SystemClock.elapsedRealtime() - lastChat > 20_000) { lastChat = SystemClock.elapsedRealtime(); loadMessages() }
    }

    /**
     * Single-line fields get IME actions and one line; multi-line fields allow up to 8 lines and
     * stand taller.
     */
    private fun input(value: String, hint: String, multi: Boolean) = EditText(activity).apply { setText(value); this.hint = hint; setTextColor(fg); setHintTextColor(muted); textSize = 13f; background = shape(BlockenixStyle.inset(day), 10); setPadding(dp(12), dp(11), dp(12), dp(11)); maxLines = if (multi) 8 else 1; isSingleLine = !multi; inputType = InputType.TYPE_CLASS_TEXT or if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0; minimumHeight = dp(if (multi) 82 else 46) }
    /**
     * Adds a caption and a length-limited input to the parent, then returns the input.
     */
    private fun field(parent: LinearLayout, title: String, value: String = "", multi: Boolean = false, max: Int = 240) = input(value, title, multi).also { it.filters = arrayOf(InputFilter.LengthFilter(max)); add(parent, label(title, 11, muted, true), 5); add(parent, it, 12) }
    /**
     * Horizontal bar on a 0–100 scale; values outside are clamped, so 140 draws as full.
     */
    private fun bar(value: Int) = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = value.coerceIn(0, 100); progressTintList = ColorStateList.valueOf(accent); progressBackgroundTintList = ColorStateList.valueOf(BlockenixStyle.stroke(day)); minimumHeight = dp(7); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(7)) }
    /**
     * Builds a card dialog: title, scrolling body, error line, an optional primary button with an
     * empty click action, and a close button. The build block runs after show(), so callers must
     * attach the submit listener themselves and can rely on the body already sitting inside its
     * ScrollView.
     */
    private fun dialog(title: String, action: String? = null, build: (LinearLayout, Dialog, TextView, Button?) -> Unit): Dialog {
        val dialog = Dialog(activity); val card = card().apply { setPadding(dp(18), dp(20), dp(18), dp(16)) }
        add(card, label(title, 21, fg, true), 14); val body = column(); val scroll = ScrollView(activity).apply { isFillViewport = false; addView(body) }
        // The scroll area takes the leftover height, keeping the error line and buttons in view
        // below long content.
        card.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)); val error = label("", 11, accent); add(card, error, 6); val submit = action?.let { button(it, true) {} }; submit?.let { add(card, it, 5) }
        card.addView(button(tr("Kapat", "Close")) { dialog.dismiss() })
        // The window size is set after show(); with a width of 1080 px the dialog is 1015 px wide.
        // Outside taps do not dismiss it, and the window resizes for the keyboard.
        dialog.setContentView(card); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.setCanceledOnTouchOutside(false); dialog.show(); dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * .94).toInt(), (activity.resources.displayMetrics.heightPixels * .86).toInt()); dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); build(body, dialog, error, submit); return dialog
    }
    /**
     * Each choice closes the dialog before its callback runs, so a callback can open another
     * dialog cleanly.
     */
    private fun choose(title: String, items: List<Pair<String, String>>, chosen: (String) -> Unit) = dialog(title) { body, d, _, _ -> items.forEach { pair -> add(body, button(pair.second) { d.dismiss(); chosen(pair.first) }, 7) } }
    /**
     * The confirm button closes the dialog and runs the action only when no write is pending.
     */
    private fun confirm(message: String, action: () -> Unit) = dialog(tr("Onayla", "Confirm"), tr("Onayla", "Confirm")) { body, d, _, submit -> add(body, label(message, 14)); submit!!.setOnClickListener { if (!busy) { d.dismiss(); action() } } }
    private fun showText(title: String, value: String) = dialog(title) { body, _, _, _ -> add(body, label(value, 13)) }
    /**
     * The note is trimmed and must be at least 3 characters; the action gets the note, the dialog
     * and the error line so it can show failures inline.
     */
    private fun noteDialog(title: String, action: (String, Dialog, TextView) -> Unit) = dialog(title, tr("Kaydet", "Save")) { body, d, error, submit -> val note = field(body, tr("İşlem notu", "Reason"), multi = true); submit!!.setOnClickListener { if (!busy) { if (note.text.toString().trim().length < 3) error.text = tr("En az 3 karakter yaz.", "Enter at least 3 characters.") else action(note.text.toString().trim(), d, error) } } }
    /**
     * The trimmed code must be exactly 16 characters before the lookup starts.
     */
    private fun inviteDialog() = dialog(tr("Davet koduyla topluluk aç", "Open an invitation"), tr("Topluluğu bul", "Find community")) { body, d, error, submit -> val input = field(body, tr("16 karakterlik davet kodu", "16-character invitation code"), max = 16); submit!!.setOnClickListener { val code = input.text.toString().trim(); if (code.length != 16) error.text = tr("Davet kodu 16 karakter olmalı.", "Invitation codes contain 16 characters.") else { d.dismiss(); openInvite(code) } } }

    // The terms-of-use gate and the join-community dialog.

    private fun ensureTerms(done: () -> Unit) {
        // Checks the terms flag on whichever response is current: catalog in list mode, detail
        // otherwise. If accepted, done runs at once without any request.
        if ((if (selected == null) catalog else data)?.optBoolean("accepted_current_terms") == true) return done()
        // Shows the terms document in a dialog whose accept button stays disabled until the user
        // has scrolled to the end.
        fetch("legal-documents/terms") { document ->
            dialog(tr("Topluluk kullanım koşulları","Community terms of use"), tr("Okudum ve kabul ediyorum","I have read and accept")) { body, d, error, accept ->
                val text = if (document.optBoolean("customized")) document.optString("content") else activity.assets.open(if (tr("tr","en") == "tr") "terms-inline-tr.html" else "terms-inline-en.html").bufferedReader().use { it.readText() }.replace(Regex("<head>[\\s\\S]*?</head>"),"").let { if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(it, 0) else @Suppress("DEPRECATION") Html.fromHtml(it) }.toString()
                add(body, label(tr("Kabul düğmesinin açılması için metnin sonuna kadar kaydır.","Scroll to the end of the text to enable acceptance."),11,accent,true))
                // Customized documents are shown as raw text; the bundled file has its head
                // stripped and is converted from HTML to text.
                add(body, label(text,12))
                // Starts disabled and dimmed; update() below enables it once the end is reached.
                accept!!.isEnabled = false; accept.alpha = 0.5f; accept.text = tr("Metni sonuna kadar kaydır","Scroll to the end of the text")
                // Safe to cast because dialog() puts the body inside a ScrollView before build
                // runs.
                val scroll = body.parent as ScrollView
                // Acceptance is only enabled once the text has been scrolled to its end
                fun update() { accept.isEnabled = scroll.height > 0 && body.height > 0 && body.height <= scroll.height + scroll.scrollY + dp(8); accept.alpha = if (accept.isEnabled) 1f else 0.5f; accept.text = if (accept.isEnabled) tr("Okudum ve kabul ediyorum","I have read and accept") else tr("Metni sonuna kadar kaydır","Scroll to the end of the text") }
                // Rechecks on every layout change and scroll, plus once after layout, so short
                // texts that fit without scrolling enable the button.
                scroll.addOnLayoutChangeListener{_,_,_,_,_,_,_,_,_->update()}; body.addOnLayoutChangeListener{_,_,_,_,_,_,_,_,_->update()}; scroll.setOnScrollChangeListener{_,_,_,_,_->update()}; scroll.post(::update)
                // Sends the version that was shown, so acceptance is tied to that version.
                accept.setOnClickListener { if (busy || !accept.isEnabled) return@setOnClickListener; mutate("communities/terms/accept", body = JSONObject().put("accepted", true).put("version", document.getString("version")), onError = { error.text = it }) {
                    // Marks both caches as accepted, so later gated actions skip the fetch until
                    // fresh responses arrive.
                    catalog?.put("accepted_current_terms", true); data?.put("accepted_current_terms", true); d.dismiss(); done()
                } }
            }
        }
    }

    /**
     * Shows the rules with a required checkbox, then sends the join request with the loaded
     * community revision.
     */
    private fun joinDialog() {
        val data = data!!; val c = data.getJSONObject("community")
        dialog(tr("Topluluğa katıl","Join community"), tr("Katılımı gönder","Submit membership")) { body, d, error, submit ->
            add(body,label(c.getString("name"),18,fg,true)); add(body,label(c.getString("rules"),13))
            val accepted = CheckBox(activity).apply { text = tr("Bu topluluğun kurallarını kabul ediyorum.","I accept this community's rules."); setTextColor(fg); textSize = 12f }
            // Without the checkbox an inline error is shown and nothing is sent.
            add(body,accepted); submit!!.setOnClickListener { if (busy) return@setOnClickListener; if (!accepted.isChecked) { error.text = tr("Topluluk kurallarını kabul et.","Accept the community rules."); return@setOnClickListener }
                mutate(endpoint("/join"), body = JSONObject().put("rules_accepted", true).put("expected_revision", c.getInt("revision")), onError = { error.text = it }) { d.dismiss(); refresh() } }
        }
    }

    /**
     * One dialog serves both creating a community and editing an application, chosen by whether
     * existing is given.
     */
    private fun identityDialog(existing: JSONObject? = null) {
        // Created once per dialog, so repeated submits from the same dialog send the same request
        // id.
        val request = UUID.randomUUID().toString()
        // Defaults come from the existing community, otherwise fixed starting values; the language
        // defaults to the app language.
        var cat = existing?.optString("category") ?: "community"
        var lang = existing?.optString("language") ?: if (tr("tr", "en") == "tr") "tr" else "en"
        var icon = existing?.optString("icon") ?: "orbit"
        var color = existing?.optString("accent") ?: "#66D9EF"
        val join = existing?.optString("join_mode") ?: "open"
        dialog(
            if (existing == null)
                tr(
                    "Toplulu\u011funu olu\u015ftur",
                    "Create your community"
                )
            else
                tr(
                    "Topluluk ba\u015fvurusunu d\u00fczenle",
                    "Edit community application"
                ),
            tr(
                "Y\u00f6netici onay\u0131na g\u00f6nder",
                "Submit for approval"
            )
        ) { body, d, error, submit ->
            add(
                body,
                label(
                    tr(
                        "Ba\u015fvuru y\u00f6netici incelemesinden sonra yay\u0131mlan\u0131r. Tokenler uygulama i\u00e7i birimlerdir; ger\u00e7ek kripto varl\u0131k olu\u015fturulmaz.",
                        "Applications are published after administrator review. Tokens are internal app units; no cryptocurrency is created."
                    ),
                    11,
                    muted
                )
            )
            val name = field(
                body,
                tr("Topluluk ad\u0131", "Community name"),
                existing?.optString("name") ?: "",
                max = 60
            )
            val symbol = field(
                body,
                tr(
                    "Token sembol\u00fc \u00b7 2\u201310 b\u00fcy\u00fck harf/say\u0131",
                    "Token symbol \u00b7 2\u201310 uppercase letters/digits"
                ),
                existing?.optString("symbol") ?: "",
                max = 10
            )
            val description = field(
                body,
                tr(
                    "A\u00e7\u0131klama \u00b7 en az 10 karakter",
                    "Description \u00b7 at least 10 characters"
                ),
                existing?.optString("description") ?: "",
                true,
                240
            )
            val rules = field(
                body,
                tr(
                    "Topluluk kurallar\u0131 \u00b7 en az 10 karakter",
                    "Community rules \u00b7 at least 10 characters"
                ),
                existing?.optString("rules") ?: "",
                true,
                1000
            )
            // lateinit lets the button's own click handler update its label after a choice.
            lateinit var catButton: Button
            catButton =
                button(
                    categoryName(cat)
                ) {
                    choose(tr("Konu", "Topic"),
                        listOf(
                            "space",
                            "nature",
                            "technology",
                            "community"
                        ).map { it to categoryName(it) }) { cat = it; catButton.text = categoryName(it) }
                }
            add(body, catButton)
            lateinit var langButton: Button
            langButton =
                button(
                    tr("Dil: ", "Language: ") + Locale.forLanguageTag(lang).displayLanguage
                ) {
                    choose(tr("Dil", "Language"), listOf(
                        "tr", "en", "de", "fr", "es", "pt", "ru", "ar", "id", "hi", "zh", "ja"
                    ).map { it to Locale.forLanguageTag(it).displayLanguage }) {
                        lang = it; langButton.text = Locale.forLanguageTag(it).displayLanguage
                    }
                }
            add(body, langButton)
            val preview = LinearLayout(activity)
            preview.gravity = Gravity.CENTER
            // Redraws the emblem with the currently chosen icon and color.
            fun refreshPreview() {
                preview.removeAllViews()
                preview.addView(CommunityEmblem(activity, icon, Color.parseColor(color), day), LinearLayout.LayoutParams(dp(96), dp(96)))
            }
            refreshPreview()
            add(body, preview)
            add(
                body,
                button(
                    tr("Amblem se\u00e7", "Choose emblem")
                ) {
                    choose(
                        tr("Amblem", "Emblem"), listOf(
                            "orbit" to "Orbit", "leaf" to tr("Yaprak", "Leaf"),
                            "bolt" to tr("Enerji", "Energy"), "people" to tr("Topluluk", "Community"),
                            "star" to tr("Y\u0131ld\u0131z", "Star"), "code" to "Code"
                        )
                    ) { icon = it; refreshPreview() }
                })
            add(
                body,
                button(
                    tr("Amblem rengini se\u00e7", "Choose emblem color")
                ) {
                    choose(tr("Renk", "Color"), listOf(
                        "#66D9EF" to tr("Buz mavisi", "Ice blue"),
                        "#A99BFF" to tr("Mor", "Violet"),
                        "#6BDAB4" to tr("Ye\u015fil", "Mint"),
                        "#F3BB72" to tr("Kehribar", "Amber"),
                        "#D8A6B3" to tr("G\u00fcl", "Rose")
                    )) { color = it; refreshPreview() }
                })
            val approval = CheckBox(activity).apply {
                text = tr(
                    "Kat\u0131l\u0131m ba\u015fvurular\u0131n\u0131 ben onaylayay\u0131m",
                    "Require approval to join"
                )
                setTextColor(fg)
                textSize = 12f
                // Pre-checked when the existing community already requires approval to join.
                isChecked = join == "approval"
            }
            add(body, approval)
            val accept = CheckBox(activity).apply {
                text = tr(
                    "Kurallar\u0131 uygulayaca\u011f\u0131m\u0131 ve i\u00e7erikleri y\u00f6netece\u011fimi kabul ediyorum.",
                    "I agree to enforce the rules and manage community content."
                )
                setTextColor(fg)
                textSize = 12f
            }
            add(body, accept)
            submit!!.setOnClickListener {
                if (busy) return@setOnClickListener
                if (!accept.isChecked) {
                    error.text = tr(
                        "Kurucu sorumluluklar\u0131n\u0131 kabul et.",
                        "Accept the founder responsibilities."
                    )
                    return@setOnClickListener
                }
                // Checked after trimming: name 3 or more characters, description and rules 10 or
                // more, and the upper-cased symbol must start with a letter and be 2–10 letters or
                // digits. For example ab1 passes as AB1, while 1AB and A fail.
                if (name.text.toString().trim().length < 3 || description.text.toString().trim().length < 10 || rules.text.toString().trim().length < 10 || !symbol.text.toString().trim().uppercase(Locale.ROOT).matches(Regex("^[A-Z][A-Z0-9]{1,9}$"))) {
                    error.text = tr(
                        "Ad en az 3; a\u00e7\u0131klama ve kurallar en az 10 karakter olmal\u0131. Sembol 2\u201310 b\u00fcy\u00fck harf/say\u0131 i\u00e7ermeli ve harfle ba\u015flamal\u0131.",
                        "The name needs 3 characters; description and rules need 10 each. Use a 2\u201310 character symbol starting with a letter, with uppercase letters or digits."
                    )
                    return@setOnClickListener
                }
                val payload = JSONObject().put("name", name.text.toString().trim())
                    .put("symbol", symbol.text.toString().trim().uppercase(Locale.ROOT))
                    .put("description", description.text.toString().trim())
                    .put("rules", rules.text.toString().trim()).put("category", cat).put("language", lang)
                    .put("icon", icon).put("accent", color).put("join_mode", if (approval.isChecked) "approval" else "open")
                // New applications carry the request id and rules acceptance; edits carry the
                // revision the dialog was opened with.
                if (existing == null) payload.put("request_id", request).put("rules_accepted", true)
                else payload.put("revision", existing.getInt("revision"))
                // Creates with POST or updates with PUT; errors stay inside the dialog.
                mutate(
                    if (existing == null) "communities" else "communities/${existing.getString("id")}",
                    if (existing == null) "POST" else "PUT",
                    payload,
                    { error.text = it }) {
                    // Opens the community returned by the server, which for a new one is its fresh
                    // id.
                    d.dismiss(); open(it.getString("id"))
                }
            }
        }
    }

    /**
     * Collects the fields of a new mission, checks them and posts it to the open community.
     */
    private fun taskDialog() {
        var kind = "sessions"
        dialog(
            tr("Yeni topluluk g\u00f6revi", "New community mission"),
            tr("G\u00f6revi yay\u0131mla", "Publish mission")
        ) { body, d, error, submit ->
            val title = field(
                body,
                tr("G\u00f6rev ba\u015fl\u0131\u011f\u0131", "Mission title"),
                max = 100
            )
            val description = field(
                body,
                tr("A\u00e7\u0131klama", "Description"),
                multi = true
            )
            // lateinit lets the click handler rename the button after a goal type is chosen.
            lateinit var kindButton: Button
            kindButton =
                button(
                    tr(
                        "Tamamlanan topluluk oturumu",
                        "Completed community sessions"
                    )
                ) {
                    choose(
                        tr("Hedef t\u00fcr\u00fc", "Goal type"),
                        listOf(
                            "sessions" to tr(
                                "Tamamlanan topluluk oturumu",
                                "Completed community sessions"
                            ),
                            "active_days" to tr(
                                "Giri\u015f \u00f6d\u00fcl\u00fc al\u0131nan g\u00fcn",
                                "Days with a sign-in reward"
                            )
                        )
                    ) {
                        kind = it
                        kindButton.text =
                            if (it == "sessions")
                                tr(
                                    "Tamamlanan topluluk oturumu",
                                    "Completed community sessions"
                                )
                            else
                                tr(
                                    "Giri\u015f \u00f6d\u00fcl\u00fc al\u0131nan g\u00fcn",
                                    "Days with a sign-in reward"
                                )
                    }
                }
            add(body, kindButton)
            val target = field(
                body,
                tr(
                    "Hedef \u00b7 1\u201330",
                    "Target \u00b7 1\u201330"
                ),
                "3",
                max = 2
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            // The hint shows the configured maximum reward from the detail settings.
            val reward = field(
                body,
                tr(
                    "\u00d6d\u00fcl \u00b7 en fazla ",
                    "Reward \u00b7 maximum "
                ) + money(data!!.getJSONObject("settings").optLong("max_task_reward_hundredths")),
                "0.25",
                max = 8
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
            val duration = field(
                body,
                tr(
                    "Yay\u0131nda kalaca\u011f\u0131 g\u00fcn \u00b7 1\u201390",
                    "Duration in days \u00b7 1\u201390"
                ),
                "30",
                max = 2
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            val weekly = CheckBox(activity).apply {
                text = tr(
                    "Her hafta yeniden al\u0131nabilir",
                    "Reward can be claimed each week"
                )
                setTextColor(fg)
                textSize = 12f
            }
            add(body, weekly)
            add(
                body,
                label(
                    tr(
                        "Sadece g\u00f6rev olu\u015fturulduktan ve \u00fcye kat\u0131ld\u0131ktan sonraki kay\u0131tlar say\u0131l\u0131r. Haftal\u0131k d\u00f6nem UTC kullan\u0131r.",
                        "Only records after mission creation and membership are counted. Weekly periods use UTC."
                    ),
                    10,
                    muted
                )
            )
            submit!!.setOnClickListener {
                // toIntOrNull yields null for blank or non-numeric text, and a null is never in
                // 1..30 or 1..90, so the check below rejects it and the later goal!! and days!!
                // cannot throw.
                val goal = target.text.toString().toIntOrNull(); val days = duration.text.toString().toIntOrNull()
                // The reward text is converted to hundredths; a null or zero result is rejected by
                // the check below.
                val hundredths = AccountRules.transferHundredths(reward.text.toString())
                // Requires a title of 2 characters, a description of 10, a target of 1–30, a
                // duration of 1–90 days and a positive reward.
                if (title.text.toString().trim().length < 2 || description.text.toString().trim().length < 10 || goal !in 1..30 || days !in 1..90 || hundredths == null || hundredths == 0L) {
                    error.text = tr(
                        "Ba\u015fl\u0131k 2, a\u00e7\u0131klama 10 karakter; hedef 30, süre 90 g\u00fcn, ödül ise sınır içinde sıfırdan büyük olmalı.",
                        "Title needs 2 characters, description 10, target is capped at 30, duration at 90 days, and reward must be above zero and within the limit."
                    )
                    return@setOnClickListener
                }
                // On success the community is reopened, which resets the view to the overview tab.
                mutate(
                    "communities/${data!!.getJSONObject("community").getString("id")}/tasks",
                    "POST",
                    JSONObject().put("title", title.text.toString().trim())
                        .put("description", description.text.toString().trim()).put("kind", kind)
                        .put("target", goal!!).put("duration_days", days!!).put(
                            "recurrence",
                            if (weekly.isChecked) "weekly" else "once"
                        )
                        .put("reward_hundredths", hundredths), { error.text = it }) { d.dismiss(); open(data!!.getJSONObject("community").getString("id")) }
            }
        }
    }

    // Task submission, the dialogs for scheduling meetups, creating polls, reporting a community or
    // message, managing blocked users, and confirming a block.

    private fun reportCommunity() {
        // Builds a report dialog with a reason picker and free-text details.
        dialog(tr("Topluluğu bildir", "Report community"), tr("Bildirimi gönder", "Send report")) { body, d, error, send ->
            var reason = "other"
            // Until a reason is chosen, other is sent; the button label does not change after a
            // choice.
            val reasonButton = button(tr("Bildirim nedenini seç", "Choose a reason")) {
                choose(
                    tr("Neden", "Reason"),
                    listOf(
                        "abuse" to tr("Uygunsuz içerik", "Abusive content"),
                        "spam" to "Spam",
                        "privacy" to tr("Gizlilik / kişisel bilgi", "Privacy / personal data"),
                        "other" to tr("Diğer", "Other")
                    )
                ) { reason = it }
            }
            add(body, reasonButton)
            val details = field(body, tr("Açıklama", "Details"), multi = true, max = 500)
            send!!.setOnClickListener {
                if (busy) return@setOnClickListener
                // Details are sent untrimmed and may be empty; errors stay inside the dialog.
                mutate(endpoint("/reports"), body = JSONObject().put("reason", reason).put("details", details.text.toString()), onError = { error.text = it }) {
                    d.dismiss()
                    Toast.makeText(activity, tr("Bildirimin yöneticiye iletildi.", "Your report was sent to the administrator."), Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
        }
    }

    /**
     * Choosing a reason sends the report at once, with no further confirm or details.
     */
    private fun reportMessage(m: JSONObject) {
        choose(
            tr("Mesajı bildir", "Report message"),
            listOf(
                "abuse" to tr("Uygunsuz içerik", "Abusive content"),
                "spam" to "Spam",
                "privacy" to tr("Kişisel bilgi", "Personal information"),
                "other" to tr("Diğer", "Other")
            )
        ) { reason -> mutate("community/messages/${m.getString("id")}/reports", body = JSONObject().put("reason", reason)) { Toast.makeText(activity, tr("Mesaj bildirildi.", "Message reported."), Toast.LENGTH_SHORT).show(); refresh() } }
    }

    /**
     * Loads the block list and shows each user as an unblock button; a successful unblock closes
     * the dialog and reloads the screen.
     */
    private fun blockedUsers() {
        fetch("community/blocks") { json ->
            dialog(tr("Engellenen kullanıcılar", "Blocked users")) { body, d, error, _ ->
                val rows = objects(arr(json, "items"))
                if (rows.isEmpty()) add(body, label(tr("Engellenen kullanıcı yok.", "Your block list is empty."), 13, muted))
                rows.forEach { item -> add(body, button("@${item.getString("username")} · ${tr("Engeli kaldır", "Unblock")}") { mutate("community/users/${item.getString("user_id")}/block", "DELETE", onError = { error.text = it }) { d.dismiss(); refresh() } }) }
            }
        }
    }

    /**
     * Blocks after a confirm that explains where blocks can be undone, then reloads.
     */
    private fun block(id: String, username: String) {
        confirm(
            "@$username\n" + tr(
                "Bu kullanıcının mesajları hesabında gizlenecek. Engeli sohbet sayfasındaki Engellenen kullanıcılar bölümünden kaldırabilirsin.",
                "This user's messages will be hidden for your account. You can unblock them using Manage blocked users in the chat page."
            )
        ) { mutate("community/users/$id/block") { refresh() } }
    }

    /**
     * Collects the event fields, converts the start time from local time to a UTC instant and
     * posts the event.
     */
    private fun meetupDialog() {
        dialog(tr("Topluluk etkinliği", "Community event"), tr("Etkinliği yayımla", "Publish event")) { body, d, error, send ->
            val title = field(body, tr("Etkinlik başlığı", "Event title"), max = 100)
            val description = field(body, tr("Etkinlik açıklaması", "Event description"), multi = true, max = 500)
            // STRICT resolving rejects impossible values such as hour 25 or day 31 in a 30-day
            // month; uuuu is needed with STRICT, since yyyy would also require an era.
            val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT)
            // The default is tomorrow at the start of the current hour. Its formatted text is
            // exactly 16 characters, matching max.
            val start = field(body, tr("Başlangıç · telefon saati · yyyy-AA-gg SS:dd", "Start · device time · yyyy-MM-dd HH:mm"), LocalDateTime.now().plusDays(1).withMinute(0).format(formatter), max = 16)
            val duration = field(body, tr("Süre · saat, 1–168", "Duration · hours, 1–168"), "2", max = 3).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            val capacity = field(body, tr("Kontenjan", "Capacity"), "50", max = 5).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            add(body, label(tr("En fazla 5 gelecek etkinlik planlanabilir. Başlangıç gelecek 90 gün içinde olmalıdır.", "Up to 5 upcoming events can be scheduled. The start must be within the next 90 days."), 10, muted))
            send!!.setOnClickListener {
                if (busy) return@setOnClickListener
                // Reads the text as local device time and sends it as an ISO-8601 instant in UTC;
                // any parse failure gives null.
                val startsAt = runCatching { LocalDateTime.parse(start.text.toString().trim(), formatter).atZone(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()
                if (startsAt == null) {
                    error.text = tr("Tarihi yıl-ay-gün saat:dakika biçiminde gir.", "Use the year-month-day hour:minute date format.")
                    return@setOnClickListener
                }
                // Only the start time is checked here; a non-numeric duration or capacity is sent
                // as 0.
                ensureTerms {
                    mutate(endpoint("/meetups"), body = JSONObject().put("title", title.text.toString()).put("description", description.text.toString()).put("starts_at", startsAt).put("duration_hours", duration.text.toString().toIntOrNull() ?: 0).put("capacity", capacity.text.toString().toIntOrNull() ?: 0), onError = { error.text = it }) {
                        d.dismiss(); refresh()
                    }
                }
            }
        }
    }

    /**
     * Each non-blank line of the options field becomes one option, and a non-numeric duration is
     * sent as 0.
     */
    private fun pollDialog() {
        dialog(tr("Yeni oylama", "New poll"), tr("Oylamayı aç", "Open poll")) { body, d, error, send ->
            val question = field(body, tr("Soru", "Question"), max = 150)
            val choices = field(body, tr("Seçenekler · her satıra bir seçenek, 2–6 adet", "Options · one per line, 2–6 options"), multi = true, max = 370)
            val duration = field(body, tr("Süre · saat, 1–720", "Duration · hours, 1–720"), "24", max = 3).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            send!!.setOnClickListener {
                if (busy) return@setOnClickListener
                ensureTerms {
                    mutate(endpoint("/polls"), body = JSONObject().put("question", question.text.toString()).put("options", JSONArray(choices.text.toString().lines().filter { it.isNotBlank() })).put("duration_hours", duration.text.toString().toIntOrNull() ?: 0), onError = { error.text = it }) {
                        d.dismiss(); refresh()
                    }
                }
            }
        }
    }

    private fun taskSubmit(
        error: TextView,
        title: EditText,
        text: EditText,
        kind: String,
        goal: EditText,
        weekly: CheckBox,
        duration: EditText,
        reward: EditText,
        d: Dialog,
        item: View
    ) {
        if (busy) return
        val cents = runCatching { java.math.BigDecimal(reward.text.toString().replace(',', '.')).movePointRight(2).intValueExact() }.getOrNull()
        if (cents == null) {
            error.text = tr("Geçerli bir ödül tutarı gir.", "Enter a valid reward amount.")
            return
        }
        // The request body is captured before the terms check so it holds the values at submit time.
        val task = JSONObject().put("title", title.text.toString()).put("description", text.text.toString()).put("kind", kind).put("target", goal.text.toString().toIntOrNull() ?: 0).put("cadence", if (weekly.isChecked) "weekly" else "once").put("reward_hundredths", cents).put("duration_days", duration.text.toString().toIntOrNull() ?: 0)
        ensureTerms {
            mutate(endpoint("/tasks"), body = task, onError = { error.text = it }) {
                d.dismiss(); refresh()
            }
        }
    }
}
