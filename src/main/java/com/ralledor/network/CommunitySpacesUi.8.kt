package com.ralledor.network

import android.app.Activity
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class CommunitySpacesUi(
    private val activity: Activity,
    private val tr: (String, String) -> String,
    private val day: Boolean
) {
    private var data: JSONObject? = null
    private var busy = false

    private fun identityDialog(existing: JSONObject?) {
        // One id is made per dialog, so every submit tap from the same create dialog sends the
        // same request_id.
        val request = UUID.randomUUID().toString()
        // These fallbacks apply only when creating. For an existing record, optString never
        // returns null, so a missing key gives its own default instead.
        var cat = existing?.optString("category") ?: "community"
        // The default content language follows the UI language, which is Turkish only when tr
        // picks its first argument.
        var lang = existing?.optString("language") ?: if (tr("tr", "en") == "tr") "tr" else "en"
        var icon = existing?.optString("icon") ?: "orbit"
        var color = existing?.optString("accent") ?: "#66D9EF"
        // This value only seeds the approval checkbox. The submitted join_mode is read back from
        // that checkbox.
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
            // lateinit lets the chooser callback update the text of the button it belongs to.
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
                // The box starts checked only when the existing join mode is "approval"; new
                // communities start unchecked.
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
            // This dialog is built with a submit button, so submit is expected to be non-null
            // here.
            submit!!.setOnClickListener {
                // Taps are ignored while busy is set, so a request in flight is not sent twice.
                if (busy) return@setOnClickListener
                // The founder agreement is checked before the field rules, so its message shows
                // first.
                if (!accept.isChecked) {
                    error.text = tr(
                        "Kurucu sorumluluklar\u0131n\u0131 kabul et.",
                        "Accept the founder responsibilities."
                    )
                    return@setOnClickListener
                }
                // The symbol is uppercased before matching, so "ab1" passes as "AB1", while "1AB"
                // fails because the first character must be a letter. The total length is 2 to 10.
                if (name.text.toString().trim().length < 3 || description.text.toString().trim().length < 10 || rules.text.toString().trim().length < 10 || !symbol.text.toString().trim().uppercase(Locale.ROOT).matches(Regex("^[A-Z][A-Z0-9]{1,9}$"))) {
                    error.text = tr(
                        "Ad en az 3; a\u00e7\u0131klama ve kurallar en az 10 karakter olmal\u0131. Sembol 2\u201310 b\u00fcy\u00fck harf/say\u0131 i\u00e7ermeli ve harfle ba\u015flamal\u0131.",
                        "The name needs 3 characters; description and rules need 10 each. Use a 2\u201310 character symbol starting with a letter, with uppercase letters or digits."
                    )
                    return@setOnClickListener
                }
                // The payload uses the same trimmed and uppercased values that passed validation
                // above.
                val payload = JSONObject().put("name", name.text.toString().trim())
                    .put("symbol", symbol.text.toString().trim().uppercase(Locale.ROOT))
                    .put("description", description.text.toString().trim())
                    .put("rules", rules.text.toString().trim()).put("category", cat).put("language", lang)
                    .put("icon", icon).put("accent", color).put("join_mode", if (approval.isChecked) "approval" else "open")
                // A create sends the dialog's request_id and the accepted rules flag. An edit
                // instead sends the revision it was loaded with, and getInt throws if that key is
                // absent.
                if (existing == null) payload.put("request_id", request).put("rules_accepted", true)
                else payload.put("revision", existing.getInt("revision"))
                // The path and method switch between creating (POST) and updating (PUT). On
                // success the dialog closes and the community with the returned id opens.
                mutate(
                    if (existing == null) "communities" else "communities/${existing.getString("id")}",
                    if (existing == null) "POST" else "PUT",
                    payload,
                    { error.text = it }) {
                    d.dismiss(); open(it.getString("id"))
                }
            }
        }
    }

    private fun taskDialog() {
        // The default kind matches the button's initial label, "Completed community sessions".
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
                        // The label mirrors the chosen kind: any value other than "sessions" shows
                        // the sign-in-days text.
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
            // max = 2 and a number-only keyboard limit input to two digits without a sign, but the
            // 1..30 range is still checked on submit.
            val target = field(
                body,
                tr(
                    "Hedef \u00b7 1\u201330",
                    "Target \u00b7 1\u201330"
                ),
                "3",
                max = 2
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            // This requires data to be loaded with a "settings" object; the maximum reward appears
            // only in the hint text.
            val reward = field(
                body,
                tr(
                    "\u00d6d\u00fcl \u00b7 en fazla ",
                    "Reward \u00b7 maximum "
                ) + money(data!!.getJSONObject("settings").optLong("max_task_reward_hundredths")),
                "0.25",
                max = 8
            ).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }
            // Two digits can hold up to 99, so the 1..90 bound is enforced only by the submit
            // check.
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
                // 1..30 or 1..90, so the check below rejects it and the later t!! and l!! cannot
                // throw.
                val t = target.text.toString().toIntOrNull(); val l = duration.text.toString().toIntOrNull()
                val hundredths = money(reward.text.toString())
                // A reward that parses to zero hundredths is rejected as well as one that fails to
                // parse.
                if (title.text.toString().trim().length < 2 || description.text.toString().trim().length < 10 || t !in 1..30 || l !in 1..90 || hundredths == null || hundredths == 0L) {
                    error.text = tr(
                        "Ba\u015fl\u0131k 2, a\u00e7\u0131klama 10 karakter; hedef 30, süre 90 g\u00fcn, ödül ise sınır içinde sıfırdan büyük olmalı.",
                        "Title needs 2 characters, description 10, target is capped at 30, duration at 90 days, and reward must be above zero and within the limit."
                    )
                    return@setOnClickListener
                }
                // The mission is posted under the current community's id, and on success that same
                // community is reopened.
                mutate(
                    "communities/${data!!.getJSONObject("community").getString("id")}/tasks",
                    "POST",
                    JSONObject().put("title", title.text.toString().trim())
                        .put("description", description.text.toString().trim()).put("kind", kind)
                        .put("target", t!!).put("duration_days", l!!).put(
                            "recurrence",
                            if (weekly.isChecked) "weekly" else "once"
                        )
                        .put("reward_hundredths", hundredths), { error.text = it }) { d.dismiss(); open(data!!.getJSONObject("community").getString("id")) }
            }
        }
    }

}
