package com.ralledor.network

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** The weekly achievement card: a preview with its options, shared as a PNG or an MP4. */
class AchievementActivity : Activity() {
    private lateinit var renderer: AchievementRenderer
    private lateinit var preview: AchievementPreview
    private lateinit var status: TextView
    private lateinit var cancel: Button
    private var cancelled = AtomicBoolean(false)
    private var encoding: Thread? = null
    private val turkish get() = resources.configuration.locales[0].language == "tr"
    private val day get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES
    private val density get() = resources.displayMetrics.density

    private fun text(tr: String, en: String) = if (turkish) tr else en
    private fun dp(value: Int) = (value * density + 0.5f).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A key can be taken once; without facts there is nothing to show.
        val facts = intent.getStringExtra(KEY)?.let(AchievementCardSession::take) ?: return finish()
        renderer = AchievementRenderer(facts, resources.configuration.locales[0])
        val reduced = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        preview = AchievementPreview(this, renderer, reduced)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14))
            setBackgroundColor(BlockenixStyle.background(day))
        }
        body.addView(preview)
        val toggles = listOf<Triple<String, (AchievementOptions) -> Boolean, (AchievementOptions, Boolean) -> AchievementOptions>>(
            Triple(text("Kullanıcı adı", "Username"), { it.username }, { o, v -> o.copy(username = v) }),
            Triple(text("Bakiye", "Balance"), { it.balance }, { o, v -> o.copy(balance = v) }),
            Triple(text("Kazanç", "Earnings"), { it.earnings }, { o, v -> o.copy(earnings = v) }),
            Triple(text("Etkinlik", "Activity"), { it.activity }, { o, v -> o.copy(activity = v) }),
            Triple(text("Seviye", "Level"), { it.level }, { o, v -> o.copy(level = v) }),
            Triple(text("Rozetler", "Badges"), { it.badges }, { o, v -> o.copy(badges = v) }),
            Triple(text("Davet kodu", "Invite code"), { it.invite }, { o, v -> o.copy(invite = v) }),
            Triple(text("Açık tema", "Light theme"), { it.light }, { o, v -> o.copy(light = v) }),
        )
        for ((title, read, write) in toggles) body.addView(Switch(this).apply {
            text = title; textSize = 13f; setTextColor(BlockenixStyle.text(day)); isChecked = read(preview.options)
            setOnCheckedChangeListener { _, value -> preview.options = write(preview.options, value) }
        })
        status = TextView(this).apply { textSize = 12f; setTextColor(BlockenixStyle.accent(day)) }
        body.addView(button(text("Görsel olarak paylaş", "Share as image"), true) { shareImage() })
        body.addView(button(text("Video olarak paylaş", "Share as video"), false) { shareVideo() })
        cancel = button(text("Videoyu iptal et", "Cancel video"), false) { cancelled.set(true) }.apply { visibility = View.GONE }
        body.addView(cancel)
        body.addView(status)
        setContentView(ScrollView(this).apply { addView(body) })
    }

    override fun onDestroy() {
        cancelled.set(true)
        super.onDestroy()
    }

    private fun button(title: String, primary: Boolean, action: () -> Unit) = Button(this).apply {
        text = title; isAllCaps = false; minHeight = dp(48)
        setTextColor(if (primary) Color.WHITE else BlockenixStyle.text(day))
        background = DepthButton(day, primary, false, false, density)
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
    }

    private fun sharedFile(name: String) = File(cacheDir, "shared/$name").apply { parentFile?.mkdirs() }

    private fun share(file: File, type: String) {
        val uri = FileProvider.getUriForFile(this, MainActivity.SHARE_AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, text("Kartı paylaş", "Share the card")))
    }

    /** The 720x1280 card as a PNG in the cache, shared through the FileProvider. */
    private fun shareImage() {
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        val file = sharedFile("blockenix-week.png")
        try {
            renderer.draw(Canvas(bitmap), preview.options, 2.5f)
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            bitmap.recycle()
        }
        share(file, "image/png")
    }

    /** The animated card as an MP4, made on a worker thread with its progress and a cancel. */
    private fun shareVideo() {
        if (encoding?.isAlive == true) return
        cancelled = AtomicBoolean(false)
        val flag = cancelled
        val options = preview.options
        val lowMemory = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
        val file = sharedFile("blockenix-week.mp4")
        cancel.visibility = View.VISIBLE
        status.text = text("Video hazırlanıyor… %0", "Making the video… 0%")
        encoding = Thread({
            val result = runCatching {
                AchievementVideo.write(file, renderer, options, lowMemory, { flag.get() }) { percent ->
                    runOnUiThread { status.text = text("Video hazırlanıyor… %$percent", "Making the video… $percent%") }
                }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                cancel.visibility = View.GONE
                val error = result.exceptionOrNull()
                status.text = when (error) {
                    null -> text("Video hazır.", "The video is ready.")
                    is CancellationException -> text("Video iptal edildi.", "The video was cancelled.")
                    else -> text("Video oluşturulamadı: ", "The video could not be made: ") + (error.message ?: error.javaClass.simpleName)
                }
                if (error == null) share(file, "video/mp4")
            }
        }, "achievement-video").apply { isDaemon = true; start() }
    }

    companion object {
        const val KEY = "achievement_key"
    }
}
