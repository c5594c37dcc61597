package com.ralledor.network

import android.app.Activity
import android.os.Build
import android.text.Html
import android.widget.CheckBox
import android.widget.ScrollView
import org.json.JSONObject

// This file holds one part of the CommunitySpacesUi class: the terms-of-use gate and the join-community dialog.
// Members used here that are declared in other parts of the class:
//   private val fg: Int
//   private val accent: Int
//   private fun dp(n: Int): Int
//   private fun label(value: String, size: Int, color: Int, bold: Boolean): TextView  (color and bold have defaults)
//   private fun add(layout: LinearLayout, view: View, i: Int)  (i has a default)
//   private fun endpoint(suffix: String): String
//   fun refresh()
//   private fun fetch(path: String, done: (JSONObject) -> Unit)
//   private fun mutate(path: String, query: String? = null, body: JSONObject, onError: (String) -> Unit, onSuccess: (JSONObject) -> Unit)
//   private fun dialog(title: String, action: String, build: (LinearLayout, Dialog, TextView, Button?) -> Unit): Dialog
class CommunitySpacesUi(private val activity: Activity, private val tr: (String, String) -> String) {
    private var catalog: JSONObject? = null
    private var data: JSONObject? = null
    private var selected: String? = null
    private var busy = false

    private fun ensureTerms(done: () -> Unit) {
        // Before a community is selected the acceptance flag is read from catalog, afterwards from
        // data; if it is already true the terms are never fetched.
        if ((if (selected == null) catalog else data)?.optBoolean("accepted_current_terms") == true) return done()
        fetch("legal-documents/terms") { document ->
            dialog(tr("Topluluk kullanım koşulları","Community terms of use"), tr("Okudum ve kabul ediyorum","I have read and accept")) { body, d, error, accept ->
                val text = if (document.optBoolean("customized")) document.optString("content") else activity.assets.open(if (tr("tr","en") == "tr") "terms-inline-tr.html" else "terms-inline-en.html").bufferedReader().use { it.readText() }.replace(Regex("<head>[\\s\\S]*?</head>"),"").let { if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(it, 0) else @Suppress("DEPRECATION") Html.fromHtml(it) }.toString()
                add(body, label(tr("Kabul düğmesinin açılması için metnin sonuna kadar kaydır.","Scroll to the end of the text to enable acceptance."),11,accent,true))
                add(body, label(text,12))
                accept!!.isEnabled = false; accept.alpha = 0.5f; accept.text = tr("Metni sonuna kadar kaydır","Scroll to the end of the text")
                // The cast requires body to be the direct child of the dialog's ScrollView.
                val scroll = body.parent as ScrollView
                // Acceptance is only enabled once the text has been scrolled to its end
                fun update() { accept.isEnabled = scroll.height > 0 && body.height > 0 && body.height <= scroll.height + scroll.scrollY + dp(8); accept.alpha = if (accept.isEnabled) 1f else 0.5f; accept.text = if (accept.isEnabled) tr("Okudum ve kabul ediyorum","I have read and accept") else tr("Metni sonuna kadar kaydır","Scroll to the end of the text") }
                // Heights are zero before the first layout, so update() is posted to run after it
                // and also reruns on every resize or scroll. A text shorter than the viewport
                // enables acceptance at once, and stopping within dp(8) of the bottom counts as
                // the end.
                scroll.addOnLayoutChangeListener{_,_,_,_,_,_,_,_,_->update()}; body.addOnLayoutChangeListener{_,_,_,_,_,_,_,_,_->update()}; scroll.setOnScrollChangeListener{_,_,_,_,_->update()}; scroll.post(::update)
                // The enabled check is repeated here because the click can arrive while scrolling
                // is still short of the end. The version accepted is the one from the fetched
                // document.
                accept.setOnClickListener { if (busy || !accept.isEnabled) return@setOnClickListener; mutate("communities/terms/accept", body = JSONObject().put("accepted", true).put("version", document.getString("version")), onError = { error.text = it }) {
                    // Both cached objects are marked so the next ensureTerms call returns without
                    // fetching.
                    catalog?.put("accepted_current_terms", true); data?.put("accepted_current_terms", true); d.dismiss(); done()
                } }
            }
        }
    }

    private fun joinDialog() {
        // This requires data to be loaded already, or it throws.
        val data = data!!; val c = data.getJSONObject("community")
        dialog(tr("Topluluğa katıl","Join community"), tr("Katılımı gönder","Submit membership")) { body, d, error, submit ->
            add(body,label(c.getString("name"),18,fg,true)); add(body,label(c.getString("rules"),13))
            val accepted = CheckBox(activity).apply { text = tr("Bu topluluğun kurallarını kabul ediyorum.","I accept this community's rules."); setTextColor(fg); textSize = 12f }
            add(body,accepted); submit!!.setOnClickListener { if (busy) return@setOnClickListener; if (!accepted.isChecked) { error.text = tr("Topluluk kurallarını kabul et.","Accept the community rules."); return@setOnClickListener }
                // The revision sent is the one from the rules shown in this dialog.
                mutate(endpoint("/join"), body = JSONObject().put("rules_accepted", true).put("expected_revision", c.getInt("revision")), onError = { error.text = it }) { d.dismiss(); refresh() } }
        }
    }
}
