package com.ralledor.network

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

// This file is one part of the CommunitySpacesUi class and holds its later members: the
// management panel, starting a session, the timer tick, and the dialog helpers used by them.
// Members used here but declared in other parts:
//   private fun getFg(): Int
//   private fun getMuted(): Int
//   private fun getAccent(): Int
//   private fun dp(n: Int): Int
//   private fun money(n: Long): String
//   private fun time(s: String): Long
//   private fun shape(color: Int, radius: Int): GradientDrawable
//   private fun label(value: String, size: Int, color: Int, bold: Boolean): TextView  (color and bold have defaults)
//   private fun column(): LinearLayout
//   private fun card(): LinearLayout
//   private fun add(parent: LinearLayout, view: View, margin: Int)  (margin has a default)
//   private fun button(title: String, primary: Boolean, action: () -> Unit): Button  (primary has a default)
//   private fun endpoint(suffix: String): String
//   private fun isMember(): Boolean
//   private fun isFounder(): Boolean
//   private fun live(): Boolean
//   fun goBack()
//   fun refresh()
//   fun mutate(path, method, body, …, onSuccess: ((JSONObject) -> Unit)?)  (all but path have defaults)
//   fun openInvite(code: String)
//   private fun loadMessages()
//   private fun loadMembers()
//   private fun identityDialog(existing: JSONObject)
class CommunitySpacesUi(
    private val activity: Activity,
    private val root: LinearLayout,
    private val tr: (String, String) -> String,
    private val day: Boolean,
) {
    private var data: JSONObject? = null
    private var selected: String? = null
    private var section: String? = null
    private var memberState: String? = null
    private var memberOffset = 0
    private var chatDraft = ""
    private var busy = false
    private var closed = false
    private var serverTime = 0L
    private var receivedAt = SystemClock.elapsedRealtime()
    private var lastChat = SystemClock.elapsedRealtime()
    private var timer: TextView? = null
    private var progress: ProgressBar? = null
    private val sessionRequests = mutableMapOf<String, String>()

    private fun manage() {
        // Requires data to be loaded already, otherwise this throws.
        val data = data!!; val c = data.getJSONObject("community")
        add(root, label(tr("Bekleyen katılım başvurusu: ", "Pending join requests: ") + data.optInt("pending_members"), 14, getFg(), true))
        add(root, button(tr("Katılım başvurularını incele", "Review join requests")) { section = "members"; memberState = "pending"; memberOffset = 0; loadMembers() })
        // org.json's optString returns the text "null" for a JSON null, so that value is excluded
        // along with blank codes.
        c.optString("invite_code").takeIf { it.isNotBlank() && it != "null" }?.let { invite ->
            val card = card(); add(card, label(tr("Davet bağlantısı", "Invite link"), 14, getFg(), true)); add(card, label(invite, 19, getAccent(), true))
            add(card, button(tr("Daveti paylaş", "Share invitation"), true) { activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, c.getString("name") + "\nhttps://spaces.example/community.html?invite=" + invite) }, tr("Topluluğunu paylaş", "Share community"))) })
            if (isFounder()) card.addView(button(tr("Davet kodunu yenile", "Rotate invite code")) { confirm(tr("Eski davet bağlantısı geçersiz olacak.", "The old invitation link will stop working.")) { mutate(endpoint("/invite/rotate")) } })
            add(root, card)
        }
        if (isFounder()) {
            add(root, button(tr("Topluluk bilgilerini düzenle", "Edit community details")) { identityDialog(c) })
            add(root, label(tr("İsim, logo veya kural değişiklikleri yeniden yönetici onayına gönderilir. Önceden kazanılan tokenler korunur.", "Identity and rule changes go through administrator approval again. Previously earned tokens are preserved."), 10, getMuted()))
            add(root, button(tr("Topluluğu arşivle", "Archive community")) { confirm(tr("Yeni katılım, sohbet ve oturumlar kapanacak. Başlamış oturumların ödülleri korunur.", "New membership, chat and sessions will close. Started session rewards are preserved.")) { mutate(endpoint("/archive")) } })
        }
        // Founders cannot leave. After a successful leave, navigation goes back.
        if (!isFounder()) add(root, button(tr("Topluluktan ayrıl", "Leave community")) { confirm(tr("Topluluktan ayrılmak istiyor musun?", "Leave this community?")) { mutate(endpoint("/membership"), "DELETE") { goBack() } } })
    }

    private fun startSession() {
        val data = data!!; val c = data.getJSONObject("community"); val id = selected ?: return
        confirm("8 " + tr("saat", "hours") + " · +" + money(c.optLong("session_reward_hundredths")) + " " + c.getString("symbol") + "\n" + tr("Bu ödül yalnızca bu toplulukta birikir. Reklam gerekmez; oturum kendiliğinden tekrarlanmaz.", "This reward accumulates only in this community. No ad is required and sessions do not restart automatically.")) {
            // The request id is kept per community until the call succeeds, so a retry after a
            // failed or interrupted call sends the same id again; a new id is made only after
            // success removes the entry.
            val request = sessionRequests.getOrPut(id) { UUID.randomUUID().toString() }
            // The expected revision comes from the snapshot shown in the confirmation.
            mutate(endpoint("/sessions"), body = JSONObject().put("request_id", request).put("expected_revision", c.getInt("revision"))) { sessionRequests.remove(id); refresh() }
        }
    }

    /**
     * Server time is estimated from the last server timestamp plus the monotonic time elapsed
     * since it arrived, so changes to the device clock do not move the countdown.
     */
    private fun serverNow() = serverTime + SystemClock.elapsedRealtime() - receivedAt
    fun tick() {
        // Ticks do nothing after closing or while the panel is hidden.
        if (closed || root.visibility != View.VISIBLE || !root.isShown) return
        data?.optJSONObject("active_session")?.let { s ->
            val end = time(s.optString("ends_at")); val start = time(s.optString("started_at"))
            // Rounds the remaining milliseconds up to whole seconds, e.g. 1500 ms shows as 2 s, so
            // the display reaches 00:00:00 only once the end has really passed.
            val left = (end - serverNow()).coerceAtLeast(0).let { (it + 999) / 1000 }
            timer?.text = "%02d:%02d:%02d".format(Locale.getDefault(), left / 3600, left / 60 % 60, left % 60)
            // The span is floored at 1 ms to avoid dividing by zero when start equals end. For an
            // 8-hour session with 2 hours elapsed this gives 25; values before start or after end
            // are clamped to 0..100.
            progress?.progress = ((serverNow() - start) * 100 / (end - start).coerceAtLeast(1)).toInt().coerceIn(0, 100)
            // Once the countdown hits zero, refresh at most once per 60 s. This shares lastChat
            // with chat polling, so either action delays the other.
            if (left == 0L && !busy && SystemClock.elapsedRealtime() - lastChat > 60_000) { lastChat = SystemClock.elapsedRealtime(); refresh() }
        }
        // Chat polls every 20 s only while the chat section is open and the draft is empty, so
        // typed text is not disturbed.
        if (selected != null && section == "chat" && live() && isMember() && chatDraft.isBlank() && !busy && SystemClock.elapsedRealtime() - lastChat > 20_000) { lastChat = SystemClock.elapsedRealtime(); loadMessages() }
    }

    private fun input(value: String, hint: String, multi: Boolean) = EditText(activity).apply { setText(value); this.hint = hint; setTextColor(getFg()); setHintTextColor(getMuted()); textSize = 13f; background = shape(BlockenixStyle.inset(day), 10); setPadding(dp(12), dp(11), dp(12), dp(11)); maxLines = if (multi) 8 else 1; isSingleLine = !multi; inputType = InputType.TYPE_CLASS_TEXT or if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0; minimumHeight = dp(if (multi) 82 else 46) }
    private fun field(parent: LinearLayout, title: String, value: String = "", multi: Boolean = false, max: Int = 240) = input(value, title, multi).also { it.filters = arrayOf(InputFilter.LengthFilter(max)); add(parent, label(title, 11, getMuted(), true), 5); add(parent, it, 12) }
    private fun bar(value: Int) = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = value.coerceIn(0, 100); progressTintList = ColorStateList.valueOf(getAccent()); progressBackgroundTintList = ColorStateList.valueOf(BlockenixStyle.stroke(day)); minimumHeight = dp(7); layoutParams = LinearLayout.LayoutParams(-1, dp(7)) }
    private fun dialog(title: String, action: String? = null, build: (LinearLayout, Dialog, TextView, Button?) -> Unit): Dialog {
        val dialog = Dialog(activity); val card = card().apply { setPadding(dp(18), dp(20), dp(18), dp(16)) }
        add(card, label(title, 21, getFg(), true), 14); val body = column(); val scroll = ScrollView(activity).apply { isFillViewport = false; addView(body) }
        // The submit button starts with an empty click action. Callers must set their own
        // listener, and they may use submit!! only when they passed an action title.
        card.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f)); val error = label("", 11, getAccent()); add(card, error, 6); val submit = action?.let { button(it, true) {} }; submit?.let { add(card, it, 5) }
        card.addView(button(tr("Kapat", "Close")) { dialog.dismiss() })
        // build runs after show() and sizing, so callers fill a dialog that is already on screen
        // at 94% × 86% of the display.
        dialog.setContentView(card); dialog.window?.setBackgroundDrawableResource(android.R.color.transparent); dialog.setCanceledOnTouchOutside(false); dialog.show(); dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * .94).toInt(), (activity.resources.displayMetrics.heightPixels * .86).toInt()); dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); build(body, dialog, error, submit); return dialog
    }
    private fun choose(title: String, items: List<Pair<String, String>>, chosen: (String) -> Unit) = dialog(title) { body, d, _, _ -> items.forEach { pair -> add(body, button(pair.second) { d.dismiss(); chosen(pair.first) }, 7) } }
    /**
     * Taps are ignored while busy. The dialog is dismissed before the action runs, so a second tap
     * cannot repeat it.
     */
    private fun confirm(message: String, action: () -> Unit) = dialog(tr("Onayla", "Confirm"), tr("Onayla", "Confirm")) { body, d, _, submit -> add(body, label(message, 14)); submit!!.setOnClickListener { if (!busy) { d.dismiss(); action() } } }
    private fun showText(title: String, value: String) = dialog(title) { body, _, _, _ -> add(body, label(value, 13)) }
    /**
     * The note is trimmed and needs at least 3 characters. On success the dialog stays open, and
     * closing it or showing errors is left to the action.
     */
    private fun noteDialog(title: String, action: (String, Dialog, TextView) -> Unit) = dialog(title, tr("Kaydet", "Save")) { body, d, error, submit -> val note = field(body, tr("İşlem notu", "Reason"), multi = true); submit!!.setOnClickListener { if (!busy) { if (note.text.toString().trim().length < 3) error.text = tr("En az 3 karakter yaz.", "Enter at least 3 characters.") else action(note.text.toString().trim(), d, error) } } }
    /**
     * The length filter caps input at 16 characters, and the trimmed code must be exactly 16.
     */
    private fun inviteDialog() = dialog(tr("Davet koduyla topluluk aç", "Open an invitation"), tr("Topluluğu bul", "Find community")) { body, d, error, submit -> val input = field(body, tr("16 karakterlik davet kodu", "16-character invitation code"), max = 16); submit!!.setOnClickListener { val code = input.text.toString().trim(); if (code.length != 16) error.text = tr("Davet kodu 16 karakter olmalı.", "Invitation codes contain 16 characters.") else { d.dismiss(); openInvite(code) } } }
}
