package com.ralledor.network

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import java.util.Locale
import org.json.JSONObject

class CommunitySpacesUi(
    private val activity: Activity,
    private val root: LinearLayout,
    private val tr: (String, String) -> String,
    private val day: Boolean,
    private val scrollTop: () -> Unit
) {
    private var catalog: JSONObject? = null
    private var offset = 0
    private var scope = ""
    private var category = ""
    private var language = ""
    private var sort = ""
    private var query = ""
    private var status = ""
    /**
     * Page size shared by the label, the next/previous steps and the next-page check.
     */
    private val perPage = 12

    // Builds the community catalog screen: the hero, scope chips, search, filters,
    // community tiles, the paging controls and the balances card.
    private fun renderCatalog() {
        val hero = card()
        hero.addView(label(tr("BİRLİKTE KUR. BİRLİKTE BÜYÜT.", "BUILD IT. GROW TOGETHER."), 9, accent, true))
        add(hero, label(tr("Senin fikrin.\nSenin topluluğun.", "Your idea.\nYour community."), 27, fg, true), 8)
        add(hero, label(tr("İlgi alanlarını paylaşan insanlarla buluş. Kendi topluluk tokenini, görevlerini ve ortak hedeflerini oluştur.", "Meet people who share your interests. Create a community token, missions and shared goals."), 12, muted), 14)
        row().run {
            // Creating a community always passes through ensureTerms before the identity dialog.
            addView(button(tr("+ Topluluk kur", "+ Create community"), true) { ensureTerms { identityDialog() } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(button(tr("Davet kodu", "Invite code"), action = ::inviteDialog), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            hero.addView(this)
        }
        add(root, hero, 16)
        row().run {
            for ((id, name) in listOf("discover" to tr("Keşfet", "Discover"), "joined" to tr("Katıldıklarım", "Joined"), "owned" to tr("Kurduklarım", "Created"))) {
                // Every scope, search, topic, language or sort change resets offset to 0, so the
                // new result set never opens past its last page.
                addView(chip(name, scope == id) { scope = id; offset = 0; refresh() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(4) })
            }
            add(root, this)
        }
        row().run {
            val field = input(query, tr("Topluluk veya token ara", "Search community or token"), false)
            field.imeOptions = EditorInfo.IME_ACTION_SEARCH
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
            // A blank language means no language filter. Other codes are shown in the device
            // locale's wording.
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
        // The empty card waits until a catalog has loaded. A null catalog also yields no items,
        // and without this check the first frame would wrongly say nothing exists.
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
                // The fallback colour is used only when "accent" is absent. A malformed value
                // makes Color.parseColor throw.
                addView(CommunityEmblem(activity, item.optString("icon"), Color.parseColor(item.optString("accent", "#66D9EF")), day), LinearLayout.LayoutParams(dp(52), dp(52)))
                addView(column().apply {
                    setPadding(dp(12), 0, 0, 0)
                    // name, symbol, category, description and id use getString, so a missing key
                    // throws JSONException here. The counts and states use opt* defaults instead.
                    addView(label(item.getString("name"), 17, fg, true))
                    addView(label("${item.getString("symbol")} · ${categoryName(item.getString("category"))}", 10, accent, true))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                add(tile, this, 12)
            }
            add(tile, label(item.getString("description"), 12, muted), 12)
            add(tile, label("${item.optLong("member_count")} ${tr("üye", "members")}   ·   ${item.optLong("weekly_sessions")} ${tr("haftalık oturum", "weekly sessions")}", 11, fg, true))
            // org.json's optString returns the text "null" for a JSON null, so that literal is
            // treated as no membership, just like a blank value.
            val member = item.optString("my_status").takeUnless { it == "null" || it.isNullOrBlank() }
            // A badge appears only for communities that are not approved or that the user has some
            // relation to. For approved ones, a pending request takes priority over the role.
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
        // Paging and balances need the loaded total, so they are skipped until a catalog exists.
        catalog?.let { catalog ->
            val total = catalog.optInt("total")
            row().run {
                // Steps back one page, clamped at 0, so a short or shifted offset never goes
                // negative.
                val previous = button("←") { if (offset > 0) { offset = (offset - perPage).coerceAtLeast(0); refresh(); scrollTop() } }
                previous.isEnabled = offset > 0
                addView(previous, LinearLayout.LayoutParams(dp(52), WRAP_CONTENT))
                // Shows a 1-based range. For example, offset 12 with total 30 gives "13–24 / 30".
                // With total 0 it shows "0–0 / 0" instead of "1–0".
                addView(label("${if (total == 0) 0 else offset + 1}–${minOf(offset + perPage, total)} / $total", 11, muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                val next = button("→") { offset += perPage; refresh(); scrollTop() }
                // Enabled only while another page exists. For example, offset 24 plus 12 is 36,
                // which is not below total 30, so the last page disables it.
                next.isEnabled = offset + perPage < total
                addView(next, LinearLayout.LayoutParams(dp(52), WRAP_CONTENT))
                add(root, this)
            }
            val balances = objects(arr(catalog, "balances"))
            if (balances.isNotEmpty()) {
                val wallet = card()
                add(wallet, label(tr("Topluluk bakiyelerim", "My community balances"), 16, fg, true))
                // Balances arrive as whole hundredths in a long and are formatted by money.
                // Tapping one opens that community.
                for (balance in balances) add(wallet, button("${balance.getString("symbol")}   ${money(balance.optLong("balance_hundredths"))}") { open(balance.getString("id")) }, 5)
                add(root, wallet)
            }
        }
        add(root, label(tr("Topluluk tokenleri uygulama içinde ayrı birikir; blokzincir varlığı değildir, transfer edilemez ve nakde çevrilemez.", "Community tokens accumulate separately within the app. They are not blockchain assets and cannot be transferred or redeemed for cash."), 10, muted))
    }

}
