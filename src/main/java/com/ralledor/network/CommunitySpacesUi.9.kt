package com.ralledor.network

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This part of the class that builds the community spaces screens covers task submission,
// the dialogs for scheduling meetups, creating polls, reporting a community or message,
// managing blocked users, and confirming a block.
class CommunitySpacesUi(private val activity: Activity, private val tr: (String, String) -> String) {

    private var busy = false

    private fun reportCommunity() {
        dialog(tr("Topluluğu bildir", "Report community"), tr("Bildirimi gönder", "Send report")) { body, d, error, send ->
            var reason = "other"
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
            val details = field(body, tr("Açıklama", "Details"), multiline = true, maxLength = 500)
            send!!.setOnClickListener {
                // Taps are ignored while busy is set, so repeated taps don't queue duplicate
                // requests.
                if (busy) return@setOnClickListener
                // On failure the message goes to the dialog's error label and the dialog stays
                // open for another try.
                mutate(endpoint("/reports"), body = JSONObject().put("reason", reason).put("details", details.text.toString()), onError = { error.text = it }) {
                    d.dismiss()
                    Toast.makeText(activity, tr("Bildirimin yöneticiye iletildi.", "Your report was sent to the administrator."), Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
        }
    }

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

    private fun blockedUsers() {
        fetch("community/blocks") { json ->
            dialog(tr("Engellenen kullanıcılar", "Blocked users")) { body, d, error, _ ->
                val rows = objects(arr(json, "items"))
                // An empty list shows this note instead of rows.
                if (rows.isEmpty()) add(body, label(tr("Engellenen kullanıcı yok.", "Your block list is empty."), 13, getMuted()))
                // Unblocking sends DELETE to the same path that block() uses. The dialog closes on
                // success, so reopening it fetches the list again.
                rows.forEach { item -> add(body, button("@${item.getString("username")} · ${tr("Engeli kaldır", "Unblock")}") { mutate("community/users/${item.getString("user_id")}/block", "DELETE", onError = { error.text = it }) { d.dismiss(); refresh() } }) }
            }
        }
    }

    private fun block(id: String, username: String) {
        confirm(
            "@$username\n" + tr(
                "Bu kullanıcının mesajları hesabında gizlenecek. Engeli sohbet sayfasındaki Engellenen kullanıcılar bölümünden kaldırabilirsin.",
                "This user's messages will be hidden for your account. You can unblock them using Manage blocked users in the chat page."
            )
        ) { mutate("community/users/$id/block") { refresh() } }
    }

    private fun meetupDialog() {
        dialog(tr("Topluluk etkinliği", "Community event"), tr("Etkinliği yayımla", "Publish event")) { body, d, error, send ->
            val title = field(body, tr("Etkinlik başlığı", "Event title"), maxLength = 100)
            val description = field(body, tr("Etkinlik açıklaması", "Event description"), multiline = true, maxLength = 500)
            // STRICT resolving needs the "uuuu" year; with "yyyy" it would reject every input for
            // lacking an era.
            val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT)
            // The default is tomorrow at the start of the current hour. Its formatted text is
            // exactly 16 characters, matching maxLength.
            val start = field(body, tr("Başlangıç · telefon saati · yyyy-AA-gg SS:dd", "Start · device time · yyyy-MM-dd HH:mm"), LocalDateTime.now().plusDays(1).withMinute(0).format(formatter), maxLength = 16)
            val duration = field(body, tr("Süre · saat, 1–168", "Duration · hours, 1–168"), "2", maxLength = 3).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            val capacity = field(body, tr("Kontenjan", "Capacity"), "50", maxLength = 5).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            add(body, label(tr("En fazla 5 gelecek etkinlik planlanabilir. Başlangıç gelecek 90 gün içinde olmalıdır.", "Up to 5 upcoming events can be scheduled. The start must be within the next 90 days."), 10, getMuted()))
            send!!.setOnClickListener {
                if (busy) return@setOnClickListener
                // Parses in the device's zone and sends a UTC instant, so 18:00 entered at UTC+3
                // goes out as 15:00Z. Impossible dates fail here because the formatter is strict.
                val startsAt = runCatching { LocalDateTime.parse(start.text.toString().trim(), formatter).atZone(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()
                if (startsAt == null) {
                    error.text = tr("Tarihi yıl-ay-gün saat:dakika biçiminde gir.", "Use the year-month-day hour:minute date format.")
                    return@setOnClickListener
                }
                // The date check runs before the terms step, so a bad format is reported without
                // going through it.
                ensureTerms {
                    // Empty or non-numeric duration and capacity are sent as 0 rather than
                    // blocking submission.
                    mutate(endpoint("/meetups"), body = JSONObject().put("title", title.text.toString()).put("description", description.text.toString()).put("starts_at", startsAt).put("duration_hours", duration.text.toString().toIntOrNull() ?: 0).put("capacity", capacity.text.toString().toIntOrNull() ?: 0), onError = { error.text = it }) {
                        d.dismiss(); refresh()
                    }
                }
            }
        }
    }

    private fun pollDialog() {
        dialog(tr("Yeni oylama", "New poll"), tr("Oylamayı aç", "Open poll")) { body, d, error, send ->
            val question = field(body, tr("Soru", "Question"), maxLength = 150)
            val choices = field(body, tr("Seçenekler · her satıra bir seçenek, 2–6 adet", "Options · one per line, 2–6 options"), multiline = true, maxLength = 370)
            val duration = field(body, tr("Süre · saat, 1–720", "Duration · hours, 1–720"), "24", maxLength = 3).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            send!!.setOnClickListener {
                if (busy) return@setOnClickListener
                ensureTerms {
                    // Each non-blank line becomes one option. The 2–6 count is not checked here,
                    // and an empty or non-numeric duration is sent as 0.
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
        // Submissions are ignored while busy is set.
        if (busy) return
        // Comma is accepted as decimal separator and the amount is kept in hundredths, so "12,5"
        // becomes 1250. intValueExact throws when a fraction finer than hundredths remains
        // ("1.234") or the result overflows Int; runCatching turns that and non-numeric text into
        // null.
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
