package com.ralledor.network

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CommunitySpacesUi(
    private val activity: Activity,
    val root: LinearLayout,
    private val api: (String, String, JSONObject?) -> JSONObject,
    private val tr: (String, String) -> String,
    private val day: Boolean,
    private val scrollTop: () -> Unit,
) {
    private var selected: String? = null
    private var section = "overview"
    private var status = ""
    private var busy = false
    private var closed = false
    private var historyExpanded = false
    private var generation = 0
    private var lastChat = 0L

    private var catalog: JSONObject? = null
    private var data: JSONObject? = null
    private var messages: JSONObject? = null
    private var members: JSONObject? = null

    private var scope = "discover"
    private var category = "all"
    private var language = ""
    private var sort = "active"
    private var query = ""
    private var offset = 0
    private var memberState = "active"
    private var memberOffset = 0
    private var chatDraft = ""
    private var receivedAt = 0L
    private var serverTime = 0L
    private var timer: TextView? = null
    private var progress: ProgressBar? = null
    private val worker = Executors.newSingleThreadExecutor()
    private val sessionRequests = LinkedHashMap<String, String>()

    private val fg get() = BlockenixStyle.text(day)
    private val muted get() = BlockenixStyle.muted(day)
    private val accent get() = BlockenixStyle.accent(day)

    /**
     * Rounds to the nearest pixel rather than truncating: 3dp at density 1.5 is 4.5, plus 0.5
     * gives 5px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    private fun arr(source: JSONObject?, key: String) = source?.optJSONArray(key) ?: JSONArray()
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * Amounts are in hundredths, so 1234 shows as 12.34, with the locale's decimal separator.
     */
    private fun money(value: Long) = String.format(Locale.getDefault(), "%.2f", value / 100.0)
    /**
     * An unparseable timestamp yields 0 instead of throwing.
     */
    private fun time(value: String) = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    private fun date(value: String) = runCatching {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(time(value)))
    }.getOrDefault(value)

    private fun shape(color: Int, radius: Int = 16) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), BlockenixStyle.stroke(day))
    }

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

    private fun card() = column().apply {
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = shape(BlockenixStyle.panel(day))
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
     */
    private fun add(parent: LinearLayout, view: View, margin: Int = 10) =
        parent.addView(view, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(margin) })

    private fun button(title: String, primary: Boolean = false, action: () -> Unit) = Button(activity).apply {
        text = title
        isAllCaps = false
        textSize = 11f
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(12), dp(5), dp(12), dp(5))
        setTextColor(if (primary) Color.WHITE else fg)
        background = shape(if (primary) 0xFF3265CF.toInt() else BlockenixStyle.inset(day), 12)
        // Clicks are ignored while a mutation is in flight, so actions cannot queue up behind it.
        setOnClickListener { if (!busy) action() }
    }

    private fun chip(title: String, active: Boolean = false, action: () -> Unit) =
        button(title, active, action)

    private fun error(message: String) {
        status = message
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        render()
    }

    /**
     * With nothing selected this yields "communities/" followed by the suffix.
     */
    private fun endpoint(suffix: String = "") = "communities/${selected.orEmpty()}$suffix"
    private val isMember get() = data?.optJSONObject("membership")?.optString("status") == "active"
    private val isFounder get() = data?.optJSONObject("membership")?.optString("role") == "founder"
    private val manager get() = data?.optBoolean("can_manage") == true
    private val live get() = data?.optJSONObject("community")?.optString("status") == "approved"

    fun dispose() {
        closed = true
        // The bump invalidates any pending fetch. The closed flag also stops its callback.
        generation += 1
        timer = null
        progress = null
        // Tasks already queued may still run, but their UI callbacks are dropped because closed is
        // set.
        worker.shutdown()
    }

    fun canGoBack() = selected != null
    fun goBack() {
        selected = null
        data = null
        status = ""
        refresh()
        scrollTop()
    }

    fun refresh() {
        val detail = selected
        // Only the search text is URL-encoded. The other parameters are inserted as they are.
        val path = detail?.let { "communities/$it" } ?: "communities?scope=$scope&category=$category&language=$language&sort=$sort&offset=$offset&q=${URLEncoder.encode(query, "UTF-8")}"
        fetch(path) { response ->
            if (detail == null) {
                catalog = response
            } else {
                data = response
                // The server time is stored with the monotonic time it arrived, so elapsed time
                // can be added later without relying on the device clock.
                serverTime = time(response.optString("server_time"))
                receivedAt = SystemClock.elapsedRealtime()
                // Messages load only for active members of an approved community that are viewing
                // chat.
                if (section == "chat" && isMember && live) loadMessages()
                if (section == "members" && isMember) loadMembers()
            }
            render()
        }
    }

    private fun fetch(path: String, done: (JSONObject) -> Unit) {
        // Fetches may overlap one another, but none starts while a mutation is pending.
        if (closed || busy) return
        generation += 1
        val current = generation
        status = tr("Güncelleniyor…", "Updating…")
        // Renders first so the updating status shows before the request runs.
        render()
        // The single worker thread runs requests one at a time, in submission order.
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
                    if (!closed && current == generation) error(e.message ?: tr("Bağlantı kurulamadı.", "Could not connect."))
                }
            }
        }
    }

    private fun mutate(
        path: String,
        method: String = "POST",
        body: JSONObject? = null,
        onError: ((String) -> Unit)? = null,
        done: (JSONObject) -> Unit = { refresh() },
    ) {
        if (closed || busy) return
        busy = true
        // Bumping generation drops any fetch response still in flight, since the mutation may make
        // it stale.
        generation += 1
        status = tr("İşlem kaydediliyor…", "Saving…")
        Toast.makeText(activity, status, Toast.LENGTH_SHORT).show()
        worker.execute {
            try {
                val response = api(path, method, body)
                activity.runOnUiThread {
                    if (!closed) {
                        // busy must be cleared before done runs, because the default done calls
                        // refresh, and fetch returns early while busy.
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

    fun openInvite(code: String) {
        // Uppercasing with Locale.ROOT keeps codes stable under locales with special case rules,
        // such as Turkish dotted and dotless i.
        fetch("communities/invites/${URLEncoder.encode(code.uppercase(Locale.ROOT), "UTF-8")}") {
            open(it.getJSONObject("community").getString("id"))
        }
    }

    private fun open(id: String) {
        // Per-community state is reset before refresh so the previous community's data, messages
        // or members never render under the new id.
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

    private fun render() {
        if (closed) return
        root.removeAllViews()
        // These referenced views were just removed. The render functions reassign them when they
        // create new ones.
        timer = null
        progress = null
        if (selected == null) renderCatalog() else renderDetail()
    }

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

    private fun categoryName(value: String) = when (value) {
        "technology" -> tr("Teknoloji", "Technology")
        "nature" -> tr("Doğa", "Nature")
        "space" -> tr("Uzay", "Space")
        "all" -> tr("Tüm konular", "All topics")
        else -> tr("Topluluk", "Community")
    }

}
