package com.ralledor.network

import android.app.Activity
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.LinearLayout
import org.json.JSONObject

class CommunitySpacesUi(
    private val activity: Activity,
    private val root: LinearLayout,
    private val tr: (String, String) -> String,
) {
    private var catalog: JSONObject? = null
    private var data: JSONObject? = null
    private var messages: JSONObject? = null
    private var lastChat = 0L
    private var chatDraft = ""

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
            // Coercing the target to at least 1 avoids division by zero when a task has no target.
            // For example, 3 of 5 gives a 60% bar.
            add(row, bar(progress * 100 / target.coerceAtLeast(1)), 6)
            val metric = if (task.optString("kind") == "sessions") tr("Tamamlanan topluluk oturumu", "Completed community sessions") else tr("Giriş ödülü alınan gün", "Days with a sign-in reward")
            add(row, label("$progress / $target · $metric", 10, muted))
            val reward = money(task.optLong("reward_hundredths")) + " " + data!!.getJSONObject("community").getString("symbol")
            val cadence = if (task.optString("cadence") == "weekly") tr("Haftalık", "Weekly") else tr("Bir kez", "Once")
            add(row, label("+$reward · $cadence", 12, accent, true))
            add(row, label(tr("Bitiş: ", "Ends: ") + date(task.optString("ends_at")), 10, muted))
            // A claimed reward takes precedence. The claim button shows only when the task can be
            // claimed and the community is live. Otherwise a reason is shown.
            if (task.optBoolean("claimed")) {
                add(row, label(tr("✓ Ödül alındı", "✓ Reward received"), 12, accent, true))
            } else if (task.optBoolean("can_claim") && live()) {
                add(row, button(tr("Ödülü al", "Claim reward"), true) {
                    mutate(endpoint("/tasks/${task.getString("id")}/claim"))
                })
            } else {
                val reason = when {
                    !task.optBoolean("enabled") -> tr("Görev duraklatıldı", "Mission paused")
                    // A task counts as expired when ends_at is at or before serverNow().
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
                    // The current revision is sent with the toggled enabled flag.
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

    private fun loadMessages() {
        // Non-members and communities that are not live never fetch messages.
        if (!isMember() || !live()) return
        fetch(endpoint("/messages")) { response ->
            messages = response
            // elapsedRealtime is monotonic, so the time of the last load is unaffected by
            // wall-clock changes.
            lastChat = SystemClock.elapsedRealtime()
            render()
        }
    }

    private fun chat() {
        if (!live()) {
            add(root, label(tr("Topluluk yeniden açıldığında sohbet kullanılabilir.", "Chat will be available when the community reopens."), 12, muted))
            return
        }
        add(root, label(tr("Mesajlar 30 gün saklanır. Bildir ve engelle seçenekleri mesajın altında bulunur.", "Messages are retained for 30 days. Report and block controls are below each message."), 10, muted))
        // org.json's optString returns an empty string, not null, for a missing key. So the
        // catalog value is used only when data itself is null.
        val currentUser = data?.optString("current_user_id") ?: catalog?.optString("current_user_id")
        objects(arr(messages, "items")).forEach { message ->
            val row = card()
            val prefix = if (message.optString("kind") == "announcement") tr("Duyuru", "Announcement")
            else stateName(message.optString("role"))
            add(row, label("@${message.getString("username")} · $prefix", 11, accent, true), 6)
            add(row, label(message.getString("message"), 14), 7)
            add(row, label(date(message.getString("created_at")), 9, muted))
            val actions = row()
            // Report and block are offered only on other users' messages. Removal is offered on
            // the user's own messages and to managers.
            if (message.optString("user_id") != currentUser) {
                actions.addView(button(tr("Bildir", "Report")) { reportMessage(message) }, LinearLayout.LayoutParams(0, -2, 1f))
                actions.addView(button(tr("Engelle", "Block")) {
                    block(message.getString("user_id"), message.getString("username"))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(4) })
            }
            if (manager() || message.optString("user_id") == currentUser) {
                actions.addView(button(tr("Kaldır", "Remove")) {
                    confirm(tr("Bu mesaj kaldırılsın mı?", "Remove this message?")) {
                        mutate(endpoint("/messages/${message.getString("id")}"), "DELETE")
                    }
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(4) })
            }
            row.addView(actions)
            add(root, row, 8)
        }
        // The empty-chat hint needs messages to be non-null. It therefore appears only after a
        // load has returned an empty list, not before the first load.
        if (messages != null && arr(messages, "items").length() == 0) {
            add(root, label(tr("Sohbeti sen başlatabilirsin.", "You can start the conversation."), 14, muted))
        }
        val composer = card()
        val input = input(chatDraft, tr("Mesajını yaz…", "Write a message…"), multi = true)
            .apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    // The text is copied into chatDraft on every change because the screen is
                    // rebuilt, and the new input is seeded from this field. Without it, typed text
                    // would be lost on each render.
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
        // The checkbox is always created, but only managers can see it. For everyone else
        // isChecked stays false, so the kind sent is "message".
        if (manager()) add(composer, announcement)
        composer.addView(button(tr("Gönder", "Send"), true) {
            // A draft that is empty or only whitespace is not sent.
            if (chatDraft.isBlank()) return@button
            ensureTerms {
                mutate(
                    endpoint("/messages"),
                    body = JSONObject()
                        .put("message", chatDraft)
                        .put("kind", if (announcement.isChecked) "announcement" else "message"),
                    onSuccess = {
                        chatDraft = ""
                        refresh()
                    }
                )
            }
        })
        add(root, composer)
        add(root, button(tr("Mesajları yenile", "Refresh messages")) { loadMessages() })
        add(root, button(tr("Engellenen kullanıcıları yönet", "Manage blocked users")) { blockedUsers() })
    }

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
                // A poll with no votes shows 0% instead of dividing by zero. Integer division
                // truncates, so 1 of 3 votes shows 33, and the option percentages can add up to
                // less than 100.
                val percent = if (total == 0L) 0 else ((votes * 100) / total).toInt()
                val mine = if (myVote == option.getString("id")) "✓ " else ""
                add(row, label("$mine${option.getString("label")}  ·  $votes (%$percent)", 12, fg, myVote == option.getString("id")), 5)
                add(row, bar(percent), 8)
                // Vote buttons appear only while the poll is open, no vote has been cast and the
                // community is live. A cast vote removes them for every option.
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

}
