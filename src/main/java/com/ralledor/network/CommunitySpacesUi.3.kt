package com.ralledor.network

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

/**
 * Builds the community list and detail screens into root. tr receives the Turkish text first and
 * the English text second.
 */
class CommunitySpacesUi(
    private val activity: Activity,
    private val root: LinearLayout,
    private val scrollTop: () -> Unit,
    private val tr: (String, String) -> String,
    private val day: Boolean
) {
    private var tab = "list"
    private var section = "overview"
    private var creatorPage = 0
    private var category = ""
    private var selected = ""
    private var data: JSONObject? = null
    private var creator: JSONObject? = null
    private var message = ""
    private var memberState = "guest"
    private var status = ""
    private var historyExpanded = false
    private var timer: TextView? = null
    private var progress: ProgressBar? = null

    private fun renderDetail() {
        root.add(button(tr("← Topluluklara dön", "← Back to communities")) { goBack() })
        if (status.isNotBlank()) root.add(label(status, 11, accent))
        // Without loaded data only the back button and any status text are drawn.
        val value = data ?: return; val c = value.getJSONObject("community"); val stats = value.getJSONObject("stats")
        // The bar's percent is the progress inside the current level: start 100, target 300, done
        // 150 gives 100*50/200 = 25. The divisor is kept at least 1 so equal start and target
        // cannot divide by zero.
        root.add(card().apply { add(row().apply { addView(CommunityEmblem(activity, c.getString("icon"), Color.parseColor(c.getString("accent")), day, stats.optInt("level")), LinearLayout.LayoutParams(dp(72), dp(72))); addView(column().apply { setPadding(dp(13), 0, 0, 0); addView(label(c.getString("name"), 22, fg, true)); addView(label("${c.getString("symbol")} · ${stateName(c.getString("status"))}", 11, accent, true)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }, 13); add(label(c.getString("description"), 13, muted), 12); add(label("@${c.optString("owner_username", "—")}  ·  ${Locale.forLanguageTag(c.getString("language")).displayLanguage}  ·  ${categoryName(c.getString("category"))}", 10, muted)); add(label("${stats.optLong("member_count")} ${tr("üye", "members")}   ·   ${tr("Seviye", "Level")} ${stats.optInt("level")}", 13, fg, true)); val start = stats.optLong("level_start"); val target = stats.optLong("level_target"); val done = stats.optLong("completed"); add(bar((100 * (done - start) / (target - start).coerceAtLeast(1)).toInt()), 6); addView(label("${tr("Ortak hedef", "Shared goal")}: $done / $target ${tr("tamamlanan oturum", "completed sessions")}", 10, muted)) }, 12)
        // A community that is not live shows its review state. The server's review note replaces
        // the default text when it is non-blank.
        if (!live()) root.add(card().apply {
            add(label(stateName(c.getString("status")), 16, accent, true))
            add(label(c.optString("review_note").takeIf { it.isNotBlank() } ?: tr(
                "Başvurun yönetici incelemesinde. Onaylanınca katılım, sohbet ve oturumlar açılır.",
                "Your application is under review. Membership, chat and sessions open after approval."
            ), 12, muted))
            // Only the founder may edit, and only while the application is pending or rejected.
            if (isFounder() && c.optString("status") in listOf("pending", "rejected")) add(button(tr("Başvuruyu düzenle", "Edit application")) { identityDialog(c) })
        })
        val membership = value.optJSONObject("membership")
        // Visitors to a live community see only join, pending or banned state, the rules and a
        // report button. The early return keeps them from ever reaching the section tabs.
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
            root.add(button(tr("Topluluğu bildir", "Report community")) { reportCommunity() }); return
        }
        root.add(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(row().apply {
            // The "manage" tab is listed only for managers. Chat and members fetch their data
            // before the re-render, and the other sections draw from the already loaded data.
            listOf("overview" to tr("Genel", "Overview"), "tasks" to tr("Görevler", "Missions"), "chat" to tr("Sohbet", "Chat"), "polls" to tr("Oylamalar", "Polls"), "meetups" to tr("Etkinlikler", "Events"), "members" to tr("Üyeler", "Members"), "manage" to tr("Yönetim", "Manage")).filter { it.first != "manage" || manager() }.forEach { (id, title) -> addView(chip(title, section == id) { section = id; if (id == "chat") loadMessages(); if (id == "members") loadMembers(); render(); scrollTop() }, LinearLayout.LayoutParams(-2, dp(44)).apply { marginEnd = dp(5) }) }
        }) }, 14)
        // The section value selects which body is drawn under the tabs. An unknown value draws
        // nothing.
        when (section) {
            "overview" -> overview(); "tasks" -> tasks(); "chat" -> chat(); "polls" -> polls(); "meetups" -> meetups(); "members" -> memberList(); "manage" -> manage()
        }
    }

    private fun overview() {
        val value = data ?: return; val c = value.getJSONObject("community"); val stats = value.getJSONObject("stats")
        root.add(card().apply {
            add(label(tr("Topluluk cüzdanım", "My community wallet"), 12, muted, true), 5)
            // Balances arrive in hundredths and are passed through money() for display.
            add(label("${money(value.optLong("balance_hundredths"))} ${c.getString("symbol")}", 29, fg, true), 12)
            val session = value.optJSONObject("active_session")
            if (session != null) {
                // The timer and progress views are kept in fields so tick(), called at the end of
                // overview(), can update them. Both stay null or stale when there is no active
                // session.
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
        root.add(card().apply { add(label(tr("Son 7 günün topluluk katkısı", "Community contribution over 7 days"), 14, fg, true)); addView(ActivityBars(activity, objects(arr(value, "daily")).map { it.optInt("completed") }, day), LinearLayout.LayoutParams(-1, dp(94))); addView(label(tr("Tamamlanan oturumlar · UTC günleri", "Completed sessions · UTC days"), 9, muted)) })
        // Each milestone is shown as reached once the community level is at least its required
        // level.
        root.add(card().apply { add(label(tr("Birlikte açılan görünümler", "Community appearance milestones"), 14, fg, true)); listOf(1 to tr("Topluluk amblemi", "Community emblem"), 2 to tr("Parlak amblem çerçevesi", "Luminous emblem frame"), 3 to tr("Gümüş topluluk çerçevesi", "Silver community frame"), 5 to tr("Altın topluluk çerçevesi", "Gold community frame")).forEach { (need, name) -> add(label("${if (stats.optInt("level") >= need) "✓" else "○"}  $name · ${tr("Seviye", "Level")} $need", 11, if (stats.optInt("level") >= need) accent else muted), 6) } })
        objects(arr(value, "announcements")).forEach { root.add(card().apply { add(label("${tr("DUYURU", "ANNOUNCEMENT")} · @${it.getString("username")}", 9, accent, true)); add(label(it.getString("message"), 13)); addView(label(date(it.getString("created_at")), 9, muted)) }) }
        objects(arr(value, "history")).takeIf { it.isNotEmpty() }?.let { items -> root.add(card().apply {
            add(label(tr("Token hareketlerim", "My token activity"), 14, fg, true))
            // The history list shows 5 entries collapsed and at most 30 expanded. The toggle
            // appears only when more than 5 entries came back.
            items.take(if (historyExpanded) 30 else 5).forEach {
                add(label("+${money(it.optLong("amount_hundredths"))} ${c.getString("symbol")}  ·  ${if (it.optString("reason") == "session") tr("Oturum", "Session") else tr("Görev", "Mission")}\n${date(it.optString("earned_at"))}", 11, muted))
            }
            if (items.size > 5) addView(button(if (historyExpanded) tr("Daha az", "Show less") else tr("Son 30 hareket", "Last 30 entries")) {
                historyExpanded = !historyExpanded; render()
            })
        }) }
        root.add(button(tr("Topluluk kurallarını oku", "Read community rules")) { showText(tr("Topluluk kuralları", "Community rules"), c.getString("rules")) })
        // The founder gets no leave button. Leaving deletes the membership and then navigates
        // back.
        if (!isFounder()) root.add(button(tr("Topluluktan ayrıl", "Leave community")) { confirm(tr("Topluluktan ayrılmak istiyor musun?", "Leave this community?")) { mutate(endpoint("/membership"), "DELETE") { goBack() } } })
        root.add(button(tr("Topluluğu bildir", "Report community")) { reportCommunity() }); tick()
    }

}
