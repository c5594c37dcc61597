package com.ralledor.network

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The app's start: the dashboard, the communities and the settings, behind the PIN lock when one
 * is set. Every server call goes through [api] on a worker thread.
 */
class MainActivity : Activity() {
    var rewardedAd: RewardedAd? = null
    var adLoadInFlight = false

    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val preferences get() = getSharedPreferences("nova-demo", MODE_PRIVATE)
    private val vault get() = AppLockVault.get(this)
    private val turkish get() = resources.configuration.locales[0].language == "tr"
    private val day get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
    private val reduced get() = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    private val density get() = resources.displayMetrics.density

    private lateinit var main: LinearLayout
    private lateinit var scroll: ScrollView
    private var screen = "home"
    private var locked = false
    private var communityRoot: LinearLayout? = null
    private var communities: CommunitySpacesUi? = null

    private var profile: JSONObject? = null
    /** Local wall-clock time at which [profile] arrived; the server clock is moved onto it. */
    private var profileLocalTime = 0L
    private var daily = true
    private var status = ""
    private var selectedDay: String? = null
    private var rewardButton: Button? = null
    private var countdown: TextView? = null
    private var track: FrameLayout? = null
    private var refreshedAtEnd = false
    private var pin = ""
    private var pinDots: TextView? = null
    private var pinStatus: TextView? = null

    private val ticker = object : Runnable {
        override fun run() {
            tickSession()
            if (screen == "communities") communities?.tick()
            handler.postDelayed(this, 1000)
        }
    }

    override fun attachBaseContext(base: Context) {
        // The saved text size (0..15 for 85%..100%) scales the app's text.
        val size = base.getSharedPreferences("nova-demo", MODE_PRIVATE).getInt("text_size", 15).coerceIn(0, 15)
        val configuration = Configuration(base.resources.configuration)
        configuration.fontScale = base.resources.configuration.fontScale * (85 + size) / 100f
        super.attachBaseContext(base.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SecuritySceneArtwork.export(this)
        window.decorView.setBackgroundColor(BlockenixStyle.background(day))
        scroll = ScrollView(this).apply { isFillViewport = true }
        main = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BlockenixStyle.background(day))
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(row().apply {
                setPadding(dp(8), dp(6), dp(8), dp(8))
                listOf("home" to featureText("Ana sayfa", "Home"), "communities" to featureText("Topluluklar", "Communities"),
                    "settings" to featureText("Ayarlar", "Settings")).forEach { (id, title) ->
                    addView(button(title) { show(id) }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { marginEnd = dp(4) })
                }
            })
        }
    }

    override fun onStart() {
        super.onStart()
        // BlockenixApplication locks the vault once no activity is started; a set PIN then
        // asks for the lock screen before anything else shows.
        if (vault.required) showLock() else if (locked || scroll.childCount == 0) unlocked()
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        communities?.dispose()
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val ui = communities
        when {
            locked -> super.onBackPressed()
            screen == "communities" && ui != null && ui.canGoBack() -> ui.goBack()
            screen != "home" -> show("home")
            else -> super.onBackPressed()
        }
    }

    fun featureText(tr: String, en: String) = if (turkish) tr else en

    /** English for the few Turkish-only texts that callers pass. */
    fun tx(turkish: String): String = if (this.turkish) turkish else when (turkish) {
        "Reklam gösterilemedi." -> "The ad could not be shown."
        else -> turkish
    }

    private fun deviceId(): String = synchronized(this) {
        preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
    }

    /** One request to the server; a refusal throws with the server's own words. Off the main thread. */
    fun api(path: String, method: String, body: JSONObject?): JSONObject {
        val connection = URL(getString(R.string.api_base_url) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("X-Device-Id", deviceId())
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val text = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
            if (code >= 400) throw IOException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: featureText("Sunucu isteği reddetti ($code).", "The server refused the request ($code)."))
            return json ?: throw IOException(featureText("Sunucu yanıtı okunamadı.", "The server's answer could not be read."))
        } finally {
            connection.disconnect()
        }
    }

    /** Runs [call] on the worker and hands its result or error message back on the main thread. */
    private fun <T> background(call: () -> T, failed: (String) -> Unit = ::toast, done: (T) -> Unit) {
        worker.execute {
            val result = runCatching(call)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.fold(done) { failed(it.message ?: featureText("Bağlantı kurulamadı.", "Could not connect.")) }
            }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    // View helpers in the style of CommunitySpacesUi.
    private fun dp(value: Int) = (value * density + 0.5f).toInt()
    private fun money(value: Long) = String.format(Locale.getDefault(), "%.2f", value / 100.0)
    private fun label(value: String, size: Int = 12, color: Int = BlockenixStyle.text(day), bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size.toFloat(); setTextColor(color); setLineSpacing(dp(3).toFloat(), 1f)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private fun row() = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun card() = column().apply { setPadding(dp(16), dp(16), dp(16), dp(16)); background = DepthSurface(day, 16 * density) }
    private fun add(parent: LinearLayout, view: View, margin: Int = 10) =
        parent.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(margin) })
    private fun button(title: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = title; isAllCaps = false; textSize = 12f; minHeight = dp(48); minimumHeight = dp(48)
        setTextColor(if (primary) Color.WHITE else BlockenixStyle.text(day))
        background = DepthButton(day, primary, false, false, density)
        setOnClickListener { action() }
    }
    private fun switch(title: String, checked: Boolean, changed: (Boolean) -> Unit) = Switch(this).apply {
        text = title; textSize = 13f; isChecked = checked; setTextColor(BlockenixStyle.text(day))
        setOnCheckedChangeListener { _, value -> changed(value) }
    }

    private fun page(view: View) {
        scroll.removeAllViews()
        scroll.addView(view)
        scroll.scrollTo(0, 0)
    }

    private fun show(id: String) {
        screen = id
        when (id) {
            "communities" -> {
                val root = communityRoot ?: column().apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }.also { communityRoot = it }
                page(root)
                val ui = communities ?: CommunitySpacesUi(this, root, ::api, ::featureText, day) { scroll.scrollTo(0, 0) }.also { communities = it }
                ui.refresh()
            }
            "settings" -> renderSettings()
            else -> { renderHome(); refreshProfile() }
        }
    }

    // ---- Lock screen ----

    private fun showLock() {
        locked = true
        pin = ""
        val keypad = SecurityPinKeypad(this, day, reduced, featureText("Temizle", "Clear"), featureText("Sil", "Delete"),
            featureText("Biyometrik", "Biometric"), onDigit = ::pinDigit, onDelete = { pin = pin.dropLast(1); showPin() },
            onClear = { pin = ""; showPin() })
        val content = column().apply {
            setPadding(dp(24), dp(24), dp(24), dp(24)); gravity = Gravity.CENTER_HORIZONTAL
            addView(SecuritySceneView(this@MainActivity, day, reduced))
            add(this, label(featureText("Uygulama kilitli", "App locked"), 22, BlockenixStyle.text(day), true).apply { gravity = Gravity.CENTER }, 6)
            add(this, label(featureText("Devam etmek için PIN'ini gir.", "Enter your PIN to continue."), 13, BlockenixStyle.muted(day)).apply { gravity = Gravity.CENTER }, 10)
            pinDots = label("", 24, BlockenixStyle.accent(day), true).apply { gravity = Gravity.CENTER }
            add(this, pinDots!!, 4)
            pinStatus = label("", 12, BlockenixStyle.accent(day)).apply { gravity = Gravity.CENTER }
            add(this, pinStatus!!, 12)
            add(this, keypad)
        }
        setContentView(FrameLayout(this).apply {
            addView(SecurityAtmosphereView(this@MainActivity, day, reduced), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(ScrollView(this@MainActivity).apply { addView(content) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        showPin()
    }

    private fun showPin() {
        pinDots?.text = "●".repeat(pin.length) + "○".repeat(4 - pin.length)
        pinDots?.contentDescription = featureText("${pin.length} / 4 rakam", "${pin.length} of 4 digits")
    }

    private fun pinDigit(digit: Char) {
        if (pin.length >= 4) return
        pin += digit
        showPin()
        if (pin.length < 4) return
        if (vault.unlock(pin)) unlocked() else {
            pin = ""
            showPin()
            pinStatus?.text = featureText("PIN yanlış. Tekrar dene.", "Wrong PIN. Try again.")
        }
    }

    private fun unlocked() {
        locked = false
        pinDots = null; pinStatus = null
        setContentView(main)
        show(screen)
    }

    // ---- Dashboard ----

    fun refreshProfile() {
        background({ api("profile", "GET", null) }, { status = it; renderHome() }) { applyProfile(it) }
    }

    private fun applyProfile(response: JSONObject) {
        profile = response
        profileLocalTime = System.currentTimeMillis()
        status = ""
        refreshedAtEnd = false
        scheduleSessionAlarm()
        renderHome()
    }

    private fun serverMillis(value: String) = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

    /** A server instant moved onto the local clock. */
    private fun localTime(value: String): Long? {
        val serverReference = serverMillis(profile?.optString("server_time").orEmpty())
        return serverMillis(value)?.let { AccountRules.cachedLocalTime(it, serverReference, profileLocalTime) }
    }

    private fun scheduleSessionAlarm() {
        val session = profile?.optJSONObject("session") ?: return
        val end = localTime(session.optString("ends_at")) ?: return
        val alarm = PendingIntent.getBroadcast(this, 4101, Intent(this, SessionEndReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, end, alarm)
    }

    private fun renderHome() {
        if (screen != "home" || locked) return
        val data = profile
        val body = column().apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }
        rewardButton = null; countdown = null; track = null
        val header = FrameLayout(this)
        header.addView(DashboardCosmos(this, day), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        header.addView(row().apply {
            setPadding(dp(16), dp(16), dp(16), dp(16))
            addView(BlockenixCoinView(this@MainActivity, day), LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(column().apply {
                setPadding(dp(12), 0, 0, 0)
                addView(label(data?.optString("username") ?: "Blockenix", 20, BlockenixStyle.text(day), true))
                addView(label(if (data == null) featureText("Yükleniyor…", "Loading…") else "${featureText("Seviye", "Level")} ${data.optInt("level")}", 12, BlockenixStyle.accent(day), true))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, FrameLayout.LayoutParams(MATCH_PARENT, dp(130)))
        add(body, header, 12)
        if (status.isNotBlank()) add(body, label(status, 12, BlockenixStyle.accent(day), true))
        if (data != null) {
            val transferable = data.optLong("transferable_hundredths"); val adLocked = data.optLong("ad_locked_hundredths")
            val total = data.optLong("balance_hundredths")
            add(body, card().apply {
                addView(row().apply {
                    addView(BalanceRing(this@MainActivity, day).apply { setBalances(transferable, adLocked, total) }, LinearLayout.LayoutParams(dp(120), dp(120)))
                    addView(column().apply {
                        setPadding(dp(12), 0, 0, 0)
                        addView(label(featureText("Toplam bakiye", "Total balance"), 11, BlockenixStyle.muted(day), true))
                        addView(row().apply {
                            addView(label("${money(total)} BLX", 22, BlockenixStyle.text(day), true))
                            addView(TokenSeal(this@MainActivity, "BLX", BlockenixStyle.cyan, day), LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginStart = dp(6) })
                        })
                        addView(label("${featureText("Aktarılabilir", "Transferable")}: ${money(transferable)}", 11))
                        addView(label("${featureText("Reklam kilitli", "Ad-locked")}: ${money(adLocked)}", 11))
                        addView(label("${featureText("Bekleyen", "Pending")}: ${money((total - transferable - adLocked).coerceAtLeast(0))}", 11))
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                })
            })
            add(body, sessionCard(data))
            add(body, earningsCard(data))
        }
        add(body, button(featureText("Haftam · paylaşılabilir kart", "My week · shareable card")) { openWeeklyCard() })
        page(body)
        tickSession()
    }

    private fun sessionCard(data: JSONObject) = card().apply {
        add(this, label(featureText("8 saatlik oturum", "8-hour session"), 15, BlockenixStyle.text(day), true), 6)
        val session = data.optJSONObject("session")
        if (session != null) {
            countdown = label("", 24, BlockenixStyle.accent(day), true)
            add(this, countdown!!, 4)
            track = FrameLayout(this@MainActivity)
            addView(track, LinearLayout.LayoutParams(MATCH_PARENT, dp(14)).apply { bottomMargin = dp(8) })
            add(this, label("${featureText("Oturum sonunda", "At completion")} +${money(session.optLong("reward_hundredths"))} BLX", 11, BlockenixStyle.muted(day)))
        } else add(this, button(featureText("8 saatlik oturumu başlat", "Start the 8-hour session"), true) {
            background({ api("sessions", "POST", JSONObject()) }, { status = it; renderHome() }) { applyProfile(it) }
        })
        rewardButton = button("", false) { watchAd() }
        add(this, rewardButton!!, 0)
        restoreRewardButton()
        if (adLoadInFlight) rewardButton?.apply { isEnabled = false; text = featureText("Reklam yükleniyor…", "Loading ad…") }
    }

    /** Moves the countdown and the track on; refreshes once when the session has ended. */
    private fun tickSession() {
        if (screen != "home" || locked) return
        val session = profile?.optJSONObject("session") ?: return
        val start = localTime(session.optString("started_at")) ?: return
        val end = localTime(session.optString("ends_at")) ?: return
        val now = System.currentTimeMillis()
        val left = ((end - now).coerceAtLeast(0) + 999) / 1000
        countdown?.text = "%02d:%02d:%02d".format(Locale.getDefault(), left / 3600, left / 60 % 60, left % 60)
        track?.let {
            it.removeAllViews()
            it.addView(ProgressTrack(this, day, (now - start).toFloat() / (end - start).coerceAtLeast(1)), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        if (left == 0L && !refreshedAtEnd) { refreshedAtEnd = true; refreshProfile() }
    }

    private fun watchAd() {
        if (adLoadInFlight) return
        adLoadInFlight = true
        rewardButton?.apply { isEnabled = false; text = featureText("Reklam yükleniyor…", "Loading ad…") }
        RewardedAd.load(this, "rewarded-dashboard", object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
                ad.fullScreenContentCallback = RewardedFullScreenCallback(this@MainActivity)
                ad.show(this@MainActivity) { background({ api("ads/reward", "POST", null) }) { } }
            }
        })
    }

    fun restoreRewardButton() {
        rewardButton?.apply { isEnabled = true; text = featureText("Reklam izle · +0,25 BLX", "Watch an ad · +0.25 BLX") }
    }

    private fun earningsCard(data: JSONObject) = card().apply {
        val days = data.optJSONArray("days")
        val list = (0 until (days?.length() ?: 0)).map { days!!.getJSONObject(it) }
        val format = DateTimeFormatter.ofPattern("d MMM", resources.configuration.locales[0])
        val labels = list.map { runCatching { LocalDate.parse(it.getString("date")).format(format) }.getOrDefault("—") }
        val totals = list.map { it.optLong("earned_hundredths") + it.optLong("ad_hundredths") }
        add(this, label(featureText("Son 7 günün kazancı", "Earnings over 7 days"), 15, BlockenixStyle.text(day), true), 6)
        add(this, switch(featureText("Günlük", "Daily"), daily) { daily = it; renderHome() }, 4)
        val selected = label(selectedDay ?: featureText("Bir güne dokun.", "Tap a day."), 11, BlockenixStyle.muted(day))
        val chart = EarningsChart(this@MainActivity, day, resources.configuration.locales[0]).apply {
            setSeries(totals.toLongArray(), list.map { it.optLong("ad_hundredths") }.toLongArray(), labels)
            setDaily(daily)
            onDaySelected = { index ->
                list.getOrNull(index)?.let {
                    selectedDay = "${it.optString("date")} · ${featureText("Oturum", "Sessions")} ${money(it.optLong("earned_hundredths"))} · " +
                        "${featureText("Reklam", "Ads")} ${money(it.optLong("ad_hundredths"))}"
                    selected.text = selectedDay
                }
            }
        }
        addView(chart, LinearLayout.LayoutParams(MATCH_PARENT, dp(190)))
        add(this, selected, 8)
        addView(row().apply {
            addView(CapacityRing(this@MainActivity, totals.count { it > 0 }, 7, day), LinearLayout.LayoutParams(dp(72), dp(72)))
            addView(label(featureText("Kazanç olan günler", "Days with earnings"), 12, BlockenixStyle.muted(day)), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
        })
    }

    private fun openWeeklyCard() {
        background({ api("achievements/weekly", "GET", null) }) { response ->
            val facts = runCatching { AchievementFacts.parse(response) }.getOrNull()
            if (facts == null) {
                status = featureText("Haftalık kart verisi okunamadı.", "The weekly card data could not be read.")
                renderHome()
                return@background
            }
            startActivity(Intent(this, AchievementActivity::class.java).putExtra(AchievementActivity.KEY, AchievementCardSession.put(facts)))
        }
    }

    // ---- Settings ----

    private fun renderSettings() {
        val body = column().apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }
        add(body, label(featureText("Ayarlar", "Settings"), 22, BlockenixStyle.text(day), true), 12)
        add(body, card().apply {
            val sizeLabel = label("", 13, BlockenixStyle.text(day), true)
            add(this, sizeLabel, 4)
            val seek = SeekBar(this@MainActivity).apply { max = 15 }
            val labelListener = SizeLabelSeekListener(sizeLabel, this@MainActivity)
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener by labelListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    labelListener.onProgressChanged(seekBar, progress, fromUser)
                    preferences.edit().putInt("text_size", progress).apply()
                }
            })
            seek.progress = preferences.getInt("text_size", 15)
            labelListener.onProgressChanged(seek, seek.progress, false)
            add(this, seek, 4)
            add(this, label(featureText("Yeni boyut uygulama yeniden açılınca geçerli olur.", "The new size applies when the app opens again."), 10, BlockenixStyle.muted(day)), 0)
        })
        add(body, card().apply {
            add(this, switch(featureText("Oturum bitince bildir", "Notify me when a session ends"), preferences.getBoolean("notify_session_end", false)) {
                preferences.edit().putBoolean("notify_session_end", it).apply()
            })
            add(this, switch(featureText("Duyuru bildirimleri", "Announcement notifications"), preferences.getBoolean("notify_announcements", false)) {
                setAnnouncements(it)
            }, 0)
        })
        add(body, card().apply {
            add(this, label(if (vault.hasPin) featureText("PIN kilidi açık", "PIN lock is on") else featureText("PIN kilidi kapalı", "PIN lock is off"), 13, BlockenixStyle.text(day), true), 6)
            add(this, button(featureText("PIN belirle", "Set a PIN")) { pinDialog() }, 6)
            if (vault.hasPin) add(this, button(featureText("PIN'i kaldır", "Remove the PIN")) { vault.removePin(); renderSettings() }, 0)
        })
        add(body, button(featureText("Kullanım koşulları", "Terms of use")) { renderTerms() })
        add(body, button(featureText("Güncellemeleri denetle", "Check for updates")) { checkUpdate() })
        page(body)
    }

    private fun setAnnouncements(on: Boolean) {
        preferences.edit().putBoolean("notify_announcements", on).apply()
        if (!on) return FirebaseMessaging.getInstance().unsubscribeFromTopic("nova_announcements")
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
        } else FirebaseMessaging.getInstance().subscribeToTopic("nova_announcements")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != NOTIFICATION_REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) FirebaseMessaging.getInstance().subscribeToTopic("nova_announcements")
        else {
            preferences.edit().putBoolean("notify_announcements", false).apply()
            toast(featureText("Bildirim izni verilmedi.", "Notification permission was not granted."))
            if (screen == "settings") renderSettings()
        }
    }

    private fun pinDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4)); hint = featureText("4 haneli PIN", "4-digit PIN")
        }
        val dialog = AlertDialog.Builder(this).setTitle(featureText("PIN belirle", "Set a PIN")).setView(input)
            .setPositiveButton(featureText("Kaydet", "Save"), null).setNegativeButton(featureText("Vazgeç", "Cancel"), null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val value = input.text.toString()
            if (value.length != 4 || !value.all { it in '0'..'9' }) {
                input.error = featureText("PIN 4 rakam olmalı.", "The PIN needs 4 digits.")
                return@setOnClickListener
            }
            vault.setPin(value)
            dialog.dismiss()
            renderSettings()
        }
    }

    private fun renderTerms() {
        val body = column().apply { setPadding(dp(14), dp(14), dp(14), dp(14)) }
        add(body, button(featureText("← Ayarlar", "← Settings")) { renderSettings() })
        val progress = label("", 12, BlockenixStyle.accent(day), true)
        add(body, progress, 6)
        val web = WebView(this)
        val updateReadProgress = {
            val content = web.contentHeight * web.scale
            val read = if (content <= 0f) 0 else ((web.scrollY + web.height) * 100 / content).toInt().coerceIn(0, 100)
            progress.text = featureText("Okunan: %$read", "Read: $read%")
        }
        updateReadProgress()
        web.webViewClient = TermsPageClient(web, updateReadProgress)
        web.setOnScrollChangeListener { _, _, _, _, _ -> updateReadProgress() }
        web.loadUrl("file:///android_asset/" + if (turkish) "terms-inline-tr.html" else "terms-inline-en.html")
        body.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, dp(480)))
        page(body)
    }

    private fun checkUpdate() {
        toast(featureText("Güncelleme denetleniyor…", "Checking for updates…"))
        background({ update() }) { toast(it) }
    }

    /** Returns what happened, in words; installs only a newer package from the same signer. */
    private fun update(): String {
        val offer = api("app/update", "GET", null)
        val installed = packageManager.getPackageInfo(packageName, UpdatePackages.signatureFlags())
        val url = offer.optString("package_url").takeUnless { offer.isNull("package_url") || it.isBlank() }
        if (url == null || offer.optLong("version_code") <= versionOf(installed)) return featureText("Uygulama güncel.", "The app is up to date.")
        val file = File(cacheDir, "shared/update.apk").apply { parentFile?.mkdirs() }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode >= 400) throw IOException(featureText("Paket indirilemedi.", "The package could not be downloaded."))
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
        val archive = packageManager.getPackageArchiveInfo(file.path, UpdatePackages.signatureFlags())
            ?: return featureText("İndirilen paket okunamadı; kurulmadı.", "The downloaded package could not be read; it was not installed.")
        if (archive.packageName != packageName || versionOf(archive) <= versionOf(installed)) return featureText("Paket daha yeni bir sürüm değil; kurulmadı.", "The package is not a newer version; it was not installed.")
        val digest = UpdatePackages.certificateDigest(archive)
        if (digest == null || digest != UpdatePackages.certificateDigest(installed)) return featureText("Paket başka bir imzacıdan; kurulmadı.", "The package is signed by another signer; it was not installed.")
        val uri = FileProvider.getUriForFile(this, SHARE_AUTHORITY, file)
        runOnUiThread {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        return featureText("Güncelleme kuruluyor…", "Installing the update…")
    }

    @Suppress("DEPRECATION")
    private fun versionOf(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

    companion object {
        const val SHARE_AUTHORITY = "com.ralledor.network.share"
        private const val NOTIFICATION_REQUEST = 33
    }
}
