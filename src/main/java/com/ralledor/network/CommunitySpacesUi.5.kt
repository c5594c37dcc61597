package com.ralledor.network

import android.widget.LinearLayout
import org.json.JSONObject

class CommunitySpacesUi(
    private val root: LinearLayout,
    private val tr: (String, String) -> String
) {
    private var catalog: JSONObject? = null
    private var data: JSONObject? = null
    private var memberOffset: Int = 0
    private var members: JSONObject? = null
    private var memberState: String? = null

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
            // Participants are multiplied as a Long before dividing, and capacity is raised to at
            // least 1 so a zero capacity cannot divide by zero. For example, 37 participants of 50
            // gives 74.
            val ratio = ((m.optLong("participants") * 100) / m.optInt("capacity").coerceAtLeast(1)).toInt()
            add(c, bar(ratio), 6)
            add(c, label(m.optLong("participants").toString() + " / " + m.optInt("capacity").toString() + " " + tr("katılımcı", "participants"), 11, muted))
            // A cancelled event shows its note instead of the join, withdraw and cancel controls,
            // but its participant list stays available.
            if (m.optString("status") == "cancelled") {
                add(c, label(tr("Etkinlik iptal edildi", "Event cancelled"), 12, accent, true))
                add(c, label(m.optString("cancel_note"), 11, muted))
            } else {
                if (m.optBoolean("attending")) add(
                    c,
                    button(tr("✓ Katılıyorum · Vazgeç", "✓ Attending · Withdraw")) {
                        mutate(endpoint("/meetups/${m.getString("id")}/membership"), "DELETE")
                    }
                ) else if (m.optBoolean("can_join") && live()) add(
                    c,
                    button(tr("Etkinliğe katıl", "Join event"), primary = true) {
                        // Joining first goes through ensureTerms. Withdrawing does not.
                        ensureTerms { mutate(endpoint("/meetups/${m.getString("id")}/join")) }
                    }
                ) else add(c, label(tr("Katılım süresi kapandı", "Registration closed"), 11, muted))
                if (manager()) add(c, button(tr("Etkinliği iptal et", "Cancel event")) {
                    noteDialog(tr("İptal nedenini yaz", "Enter the cancellation reason")) { note, d, e ->
                        mutate(endpoint("/meetups/${m.getString("id")}/cancel"), body = JSONObject().put("note", note), onError = { e.text = it }) { d.dismiss(); refresh() }
                    }
                })
            }
            c.addView(button(tr("Katılımcıları görüntüle", "View participants")) { meetupMembers(m.getString("id"), 0) })
            add(root, c)
        }
    }

    private fun meetupMembers(id: String, offset: Int) {
        fetch(endpoint("/meetups/$id/members?offset=$offset")) { data ->
            dialog(tr("Etkinlik katılımcıları", "Event participants")) { body, dlg, _, _ ->
                for (m in objects(arr(data, "items"))) add(body, label("@" + m.getString("username"), 14, fg, true))
                add(body, label("${data.optInt("total")} ${tr("katılımcı", "participants")}", 11, muted))
                // Participants are paged 50 at a time
                if (offset > 0) add(body, button(tr("← Önceki", "← Previous")) { dlg.dismiss(); meetupMembers(id, (offset - 50).coerceAtLeast(0)) })
                // With total 120 the pages start at offsets 0, 50 and 100. Each page closes the
                // current dialog and opens a new one.
                if (offset + 50 < data.optInt("total")) add(body, button(tr("Sonraki →", "Next →")) { dlg.dismiss(); meetupMembers(id, offset + 50) })
            }
        }
    }

    private fun loadMembers() {
        fetch(endpoint("/members?state=${memberState}&offset=$memberOffset")) {
            members = it
            render()
        }
    }

    private fun memberList() {
        if (manager()) {
            val filters = row()
            listOf("active" to tr("Üyeler", "Members"), "pending" to tr("Başvurular", "Requests"), "banned" to tr("Kısıtlı", "Banned")).forEach { (key, name) ->
                filters.addView(
                    chip(name, memberState == key) { memberState = key; memberOffset = 0; loadMembers() },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(4) }
                )
            }
            add(root, filters)
        }
        // optString gives "" for a missing key, so the catalog id is used only when data itself is
        // null.
        val me = data?.optString("current_user_id") ?: catalog?.optString("current_user_id")
        for (m in objects(arr(members, "items"))) {
            val c = card()
            add(c, label("@" + m.getString("username"), 16, fg, true), 5)
            add(c, label(stateName(m.getString("role")) + " · " + m.optLong("completed_sessions") + " " + tr("katkı oturumu", "contribution sessions"), 11, muted))
            // org.json's optString returns the text "null" for a JSON null, so both that and a
            // blank value mean there is no mute.
            if (m.optString("muted_until").takeIf { it != "null" && it.isNotBlank() } != null)
                add(c, label(tr("Sessiz: ", "Muted until: ") + date(m.getString("muted_until")), 10, accent))
            if (manager() && m.optString("role") != "founder") add(c, button(tr("Üyeyi yönet", "Manage member")) { memberActions(m) })
            // The block button is left off the current user's own card.
            if (m.optString("user_id") != me) c.addView(button(tr("Kullanıcıyı engelle", "Block user")) { block(m.getString("user_id"), m.getString("username")) })
            add(root, c)
        }
        members?.let {
            val total = it.optInt("total")
            // Members are paged 25 at a time
            add(root, label("${if (total == 0) 0 else memberOffset + 1}–${minOf(memberOffset + 25, total)} / $total", 10, muted))
            val nav = row()
            val previous = button("←") { memberOffset = (memberOffset - 25).coerceAtLeast(0); loadMembers() }
            previous.isEnabled = memberOffset > 0
            nav.addView(previous, LinearLayout.LayoutParams(0, -2, 1f))
            val next = button("→") { memberOffset += 25; loadMembers() }
            // Next is enabled only while another page exists. With total 50 it is enabled at
            // offset 0 and disabled at offset 25.
            next.isEnabled = memberOffset + 25 < total
            nav.addView(next, LinearLayout.LayoutParams(0, -2, 1f))
            add(root, nav)
        }
    }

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
                    // Founders can toggle between promote and demote based on the member's current
                    // role.
                    actions += (if (promoted) "demote" else "promote") to if (promoted) tr("Moderatörlüğü kaldır", "Remove moderator") else tr("Moderatör yap", "Make moderator")
                    actions += "transfer" to tr("Kuruculuğu devret", "Transfer ownership")
                }
            }
        }
        // Every action requires a note. The dialog closes and the view refreshes only on success,
        // and on failure the error is shown inside the dialog.
        choose("@" + m.getString("username"), actions) { action ->
            noteDialog(tr("İşlem nedenini yaz", "Enter the reason")) { note, dialog, error ->
                mutate(endpoint("/members/" + m.getString("user_id")), body = JSONObject().put("action", action).put("note", note), onError = { error.text = it }) { dialog.dismiss(); refresh() }
            }
        }
    }

}
