/*
 * Paints a portrait achievement card onto a caller-supplied Canvas from a facts object, per-call
 * option flags and a time value that animates the background glow, the coin's sway and the
 * orbiting dot. draw lays out the card from top to bottom, using text and center for labels and
 * chart and coin for graphics. Every step shares the one Paint, so each sets the shader, style,
 * color or alignment it needs, and later steps inherit whatever the earlier ones left. Labels come
 * in Turkish or English depending on the locale's language. The QR bitmap is built lazily and
 * reused across frames.
 */
package com.ralledor.network

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the weekly achievement card (720×1280) with an animated 3D coin hero,
 * option-driven metrics and an optional invite QR code.
 */
class AchievementRenderer(private val facts: AchievementFacts, private val locale: Locale) {
    /**
     * The Paint is mutated in place by every helper. A step that relies on a field it does not set
     * picks up whatever value the previous draw left there.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val regular = Typeface.create("sans-serif", Typeface.NORMAL)
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM", locale)

    /**
     * This is true only when the locale's language code is exactly "tr", and then t returns its
     * first argument.
     */
    private val tr get() = locale.language == "tr"
    private fun t(tr: String, en: String) = if (this.tr) tr else en
    /**
     * The period is computed once at construction from the first and last day, so facts.days must
     * not be empty or first() throws NoSuchElementException.
     */
    private val period = "${facts.days.first().date.format(dateFormat)} – ${facts.days.last().date.format(dateFormat)} · UTC"
    /**
     * The value is read as hundredths and always shown with two decimals. For example, 123456
     * becomes 1234.56, formatted with the locale's grouping, as in "1,234.56" for English.
     */
    private fun amount(v: Long): String =
        NumberFormat.getNumberInstance(locale).also { it.minimumFractionDigits = 2; it.maximumFractionDigits = 2 }.format(v / 100.0)

    /** Invite QR code, encoded once on first use. */
    private val qr: Bitmap by lazy {
        // The code asks for 168×168 pixels with a four-module quiet zone. The matrix can come back
        // larger if the URL needs more modules, which is why the bitmap is sized from bits.width
        // and bits.height.
        val bits = QRCodeWriter().encode(
            facts.inviteUrl, BarcodeFormat.QR_CODE, 168, 168,
            mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
        // The pixels fill row by row: index i is column i % width and row i / width. For example,
        // at width 168, i = 170 is (2, 1). Set bits become opaque black and clear bits opaque
        // white.
        Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.ARGB_8888).also { bmp ->
            val pixels = IntArray(bits.width * bits.height) { i ->
                if (bits.get(i % bits.width, i / bits.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            bmp.setPixels(pixels, 0, bits.width, 0, 0, bits.width, bits.height)
        }
    }

    /**
     * The font size shrinks 1 px at a time until the string fits maxWidth or the size reaches 11.
     * At that floor a long string can still overflow. The default 632 is the 720 card width minus
     * 44-pixel margins on both sides.
     */
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, maxWidth: Float = 632f) {
        p.shader = null; p.style = Paint.Style.FILL; p.color = color; p.typeface = if (bold) this.bold else regular; p.textSize = size; p.textAlign = Paint.Align.LEFT
        while (p.measureText(s) > maxWidth && p.textSize > 11f) p.textSize -= 1f
        c.drawText(s, x, y, p)
    }
    /**
     * This works like text, but centred on x = 360, the card's midpoint, with a fixed 620 limit
     * and a floor of 15. Alignment goes back to LEFT afterwards.
     */
    private fun center(c: Canvas, s: String, y: Float, size: Float, color: Int, bold: Boolean = false) {
        p.shader = null; p.style = Paint.Style.FILL; p.color = color; p.typeface = if (bold) this.bold else regular; p.textSize = size; p.textAlign = Paint.Align.CENTER
        while (p.measureText(s) > 620f && p.textSize > 15f) p.textSize -= 1f
        c.drawText(s, 360f, y, p); p.textAlign = Paint.Align.LEFT
    }

    /**
     * All coordinates assume a 720×1280 space. The output depends only on facts, the options and
     * time, so the same time redraws the same frame.
     */
    fun draw(c: Canvas, o: AchievementOptions, time: Float) {
        val dark = !o.light
        val bg = if (dark) 0xFF080F20.toInt() else 0xFFF0F5FF.toInt()
        val fg = if (dark) 0xFFF2F6FF.toInt() else 0xFF13233E.toInt()
        val muted = if (dark) 0xFF9AAEC9.toInt() else 0xFF566982.toInt()
        val accent = if (dark) 0xFF81DDF2.toInt() else 0xFF285CD7.toInt()
        c.drawColor(bg)
        // The glow's centre sways horizontally between 475 and 545 with sin(time·0.6) and fades to
        // transparent at radius 640.
        p.shader = RadialGradient(510f + sin(time * 0.6f) * 35f, 320f, 640f, intArrayOf((if (dark) 0x554366CC else 0x334D7CFE), 0), null, Shader.TileMode.CLAMP); c.drawRect(0f, 0f, 720f, 1280f, p)
        p.shader = null; p.strokeWidth = 1f; p.color = if (dark) 0x184E74AE else 0x155274B0
        // This draws 13 parallel lines, 74 px apart, each rising 158 px from left to right. The
        // first runs from (0, 230) to (720, 72), and the last from (0, 1118) to (720, 960).
        for (i in 0..12) c.drawLine(0f, 230f + i * 74f, 720f, 72f + i * 74f, p)

        // Masthead mark and title.
        p.color = if (dark) 0xFF1C2D4B.toInt() else 0xFFFFFFFF.toInt(); c.drawRoundRect(44f, 44f, 88f, 88f, 13f, 13f, p)
        text(c, "B", 56f, 76f, 28f, accent, true)
        text(c, "BLOCKENIX COIN", 103f, 74f, 22f, fg, true); text(c, "07", 619f, 75f, 24f, accent, true)
        text(c, t("BENİM HAFTAM", "MY WEEK"), 44f, 145f, 17f, accent, true)
        text(c, t("Her gün bir adım.", "One step, every day."), 44f, 199f, 43f, fg, true)
        // The subtitle shows the handle when that option is on and the date range otherwise.
        text(c, if (o.username) "@${facts.username}" else period, 44f, 235f, 21f, muted)

        // ── Coin hero ────────────────────────────────────────────────────────
        coin(c, 360f, 382f, time, accent, !dark)

        // ── Option-driven metrics ────────────────────────────────────────────
        if (o.earnings) {
            center(c, t("SON 7 GÜNÜN KAZANIMI", "EARNED IN THE LAST 7 DAYS"), 538f, 16f, muted, true)
            val hero = amount(facts.earned); center(c, hero, 609f, 70f, fg, true)
            center(c, t("BLOCKENIX · UYGULAMA İÇİ TOKEN", "BLOCKENIX · IN-APP TOKENS"), 642f, 14f, accent)
            // The chart is drawn only with the earnings block, along a baseline at y = 736.
            chart(c, accent, muted, dark)
        } else { center(c, t("Birlikte ilerliyoruz.", "Growing together."), 591f, 36f, fg, true); center(c, period, 635f, 20f, muted) }

        // Tiles are collected in a fixed order (activity, level, balance), and only enabled ones
        // are added.
        val tiles = mutableListOf<Pair<String, String>>()
        if (o.activity) tiles += t("AKTİF GÜN", "ACTIVE DAYS") to "${facts.activeDays} / 7"
        if (o.level) tiles += t("SEVİYE", "LEVEL") to facts.level.toString()
        if (o.balance) tiles += t("TOPLAM BAKİYE", "TOTAL BALANCE") to amount(facts.balance)
        if (tiles.isNotEmpty()) {
            // The width is split evenly. Three tiles get (632 − 24) / 3 ≈ 202.7 each, two get 310,
            // and one gets 632. Text inside is capped at w − 36 to keep 18 px of padding on each
            // side.
            val gap = 12f; val w = (632f - gap * (tiles.size - 1)) / tiles.size
            tiles.forEachIndexed { i, tile -> val x = 44f + i * (w + gap); p.color = if (dark) 0xDD14233C.toInt() else 0xEEFFFFFF.toInt(); p.style = Paint.Style.FILL; c.drawRoundRect(x, 785f, x + w, 891f, 19f, 19f, p); text(c, tile.first, x + 18f, 816f, 12f, muted, true, w - 36f); text(c, tile.second, x + 18f, 860f, 31f, fg, true, w - 36f) }
        }
        if (o.badges) {
            // Only the last badge slug picks the label. Slugs not listed here and an empty list
            // share the fallback line.
            val badgeName = when (facts.badges.lastOrNull()) {
                "first_session"   -> t("İlk oturum tamamlandı", "First session completed")
                "active_week"     -> t("7 gün birlikte", "Seven days together")
                "seven_sessions"  -> t("7 oturum tamamlandı", "Seven sessions completed")
                "level_five"      -> t("Seviye 5 başarısı", "Level five milestone")
                "first_invite"    -> t("Topluluk elçisi", "Community ambassador")
                /* no badge or unknown slug → neutral fallback */
                else              -> t("Yolculuğum devam ediyor", "My journey continues")
            }
            text(c, t("BAŞARILARIM","MY ACHIEVEMENTS"), 44f, 936f, 13f, muted, true); text(c, badgeName, 44f, 975f, 26f, fg, true, 560f)
            // The badge count sits at the right edge, and its 38 px limit makes large counts
            // shrink.
            if (facts.badges.isNotEmpty()) text(c, facts.badges.size.toString(), 638f, 974f, 28f, accent, true, 38f)
        }
        if (o.invite) {
            p.style = Paint.Style.FILL; p.color = if (dark) 0xFF14243D.toInt() else 0xFFFFFFFF.toInt(); c.drawRoundRect(44f, 1012f, 676f, 1204f, 23f, 23f, p)
            // Turning bitmap filtering off keeps module edges hard when the QR is scaled into the
            // 164 px square.
            val qrRect = RectF(493f, 1026f, 657f, 1190f); p.isFilterBitmap = false; c.drawBitmap(qr, null, qrRect, p)
            text(c, t("SEN DE KATIL", "JOIN ME"), 64f, 1058f, 14f, accent, true, 405f); text(c, "blockenix.com", 64f, 1102f, 29f, fg, true, 405f); text(c, t("Davet kodum", "My invite code"), 64f, 1138f, 16f, muted, false, 405f); text(c, facts.referralCode, 64f, 1173f, 24f, fg, true, 405f)
        } else { text(c, "blockenix.com", 44f, 1090f, 29f, fg, true); text(c, period, 44f, 1131f, 19f, muted) }

        // Both footer lines are drawn whatever the options are.
        text(c, t("Kesinleşen kazanımlar · Transferler hariç", "Settled rewards · Transfers excluded"), 44f, 1243f, 13f, muted)
        text(c, t("Uygulama içi birimlerdir; nakde çevrilemez.", "In-app units; not redeemable for cash."), 44f, 1265f, 13f, muted)
    }

    private fun chart(c: Canvas, accent: Int, muted: Int, dark: Boolean) {
        // Clamping to 1 avoids dividing by zero when every day earned 0. Bars are scaled so the
        // best day reaches 58 px, and a day with half the maximum gets 29.
        val maxEarned = facts.days.maxOf { it.earned }.coerceAtLeast(1); val base = 736f
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f; p.color = if (dark) 0x334F709C else 0x3356749A; c.drawLine(55f, base, 665f, base, p); p.style = Paint.Style.FILL
        // Bars start at x = 61 and step 88 px, so seven days end at 633 with 44-pixel-wide bars.
        facts.days.forEachIndexed { i, day -> val x = 61f + i * 88f; val h = day.earned * 58f / maxEarned
            // A day with zero earnings gets a 2 px dot on the baseline instead of a bar. The
            // gradient runs vertically from the bar's top to the baseline.
            if (h > 0) { p.color = accent; p.shader = LinearGradient(0f, base - h, 0f, base, accent, 0xFF4D7CFE.toInt(), Shader.TileMode.CLAMP); c.drawRoundRect(x, base - h, x + 44f, base, 7f, 7f, p); p.shader = null } else { p.color = muted; c.drawCircle(x + 22f, base - 2f, 2f, p) }
            text(c, day.date.format(DateTimeFormatter.ofPattern("dd.MM", locale)), x - 2f, base + 23f, 13f, muted, maxWidth = 60f) }
    }

    /** Coin rendered as a rotated 3D disc: glow, depth-sorted rim, gradient face, engraved "B" and an orbiting dot. */
    private fun coin(c: Canvas, cx: Float, cy: Float, time: Float, accent: Int, light: Boolean) {
        // Yaw oscillates between 0.01 and 0.59 radians, while roll and tilt stay fixed.
        val yaw = 0.3f + sin(time * 1.3f) * 0.29f
        val roll = -0.12f
        val tilt = -0.15f

        // Rotates a point by yaw (around Y), tilt (around X) and roll (around Z).
        fun point(x: Float, y: Float, z: Float): V {
            val xx = cos(yaw) * x + sin(yaw) * z
            val zz = -x * sin(yaw) + cos(yaw) * z
            val yy = cos(tilt) * y - sin(tilt) * zz
            val zzz = sin(tilt) * y + cos(tilt) * zz
            return V(cos(roll) * xx - sin(roll) * yy, sin(roll) * xx + cos(roll) * yy, zzz)
        }
        // Perspective projection onto the canvas around (cx, cy).
        fun project(v: V): PointF {
            // The camera sits at z = 4, so a larger z is nearer and drawn bigger. At z = 0 the
            // scale is 134 px per unit, and the face at z = 0.15 gets about 139 px.
            val scale = 536f / (4f - v.z)
            return PointF(v.x * scale + cx, v.y * scale + cy)
        }
        // The path joins the projected points in order and closes them into one polygon.
        fun path(points: List<V>): Path = Path().apply {
            points.forEachIndexed { i, v -> val q = project(v); if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y) }
            close()
        }

        p.style = Paint.Style.FILL
        p.shader = RadialGradient(cx, cy, 194f, if (light) 0x3D4985E9 else 0x554D83E8, 0, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, 194f, p)
        p.shader = null

        // There are 73 points, because the last one (angle 2π) repeats the first. Together they
        // trace the front face at z = 0.15.
        val rings = (0..72).map { i -> val a = i * 2f * PI.toFloat() / 72; point(cos(a), sin(a), 0.15f) }
        // These build 72 side strips, each a quad spanning the coin's thickness from z = −0.15 to
        // 0.15 between neighbouring angles.
        val edges = (0 until 72).map { i ->
            val a1 = i * 2f * PI.toFloat() / 72f
            val a2 = (i + 1) * 2f * PI.toFloat() / 72f
            listOf(
                point(cos(a1), sin(a1), -0.15f),
                point(cos(a2), sin(a2), -0.15f),
                point(cos(a2), sin(a2), 0.15f),
                point(cos(a1), sin(a1), 0.15f)
            )
        }
        // Back-to-front: draw rim segments in order of increasing depth.
        edges.sortedBy { quad -> quad.sumOf { it.z.toDouble() } }.forEachIndexed { i, quad ->
            p.color = mixColor(0xFF355BA0.toInt(), accent, i % 9 * 0.6f / 9f + 0.18f)
            c.drawPath(path(quad), p)
        }

        p.shader = LinearGradient(cx - 120f, cy - 120f, cx + 130f, cy + 130f,
            intArrayOf(0xFFB1DDFD.toInt(), 0xFF4D7CFE.toInt(), 0xFF153879.toInt()), null, Shader.TileMode.CLAMP)
        // The face is drawn after the rim so that it hides the rim's front edges.
        c.drawPath(path(rings), p)
        p.shader = null

        // The inner ring sits at 0.84 of the radius and at z = 0.16, just in front of the face, so
        // the face fill never covers it.
        val inner = (0..72).map { i -> val a = i * 2f * PI.toFloat() / 72; point(cos(a) * 0.84f, 0.84f * sin(a), 0.16f) }
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2f
        p.color = 0x99C5E9FF.toInt()
        c.drawPath(path(inner), p)
        p.style = Paint.Style.FILL

        // Map a flat 160×160 square onto the coin face so the "B" follows its rotation.
        val corners = listOf(
            point(-0.65f, -0.65f, 0.17f), point(0.65f, -0.65f, 0.17f),
            point(0.65f, 0.65f, 0.17f), point(-0.65f, 0.65f, 0.17f)
        ).map { project(it) }
        // Four point pairs give setPolyToPoly a full perspective mapping. The local 160×160 square
        // lands on the projected 1.3-unit square at z = 0.17.
        val matrix = Matrix()
        matrix.setPolyToPoly(floatArrayOf(0f, 0f, 160f, 0f, 160f, 160f, 0f, 160f), 0,
            corners.flatMap { listOf(it.x, it.y) }.toFloatArray(), 0, 4)
        // Saving and restoring confine the face matrix to the two glyph draws. The shadow is the
        // same "B" offset by (4, 6) in the square's local units.
        val saved = c.save()
        c.concat(matrix)
        p.color = 0x33203965
        p.textSize = 142f
        p.typeface = bold
        p.textAlign = Paint.Align.CENTER
        c.drawText("B", 84f, 134f, p)
        p.color = 0xFFFFFFFF.toInt()
        c.drawText("B", 80f, 128f, p)
        p.textAlign = Paint.Align.LEFT
        c.restoreToCount(saved)

        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.5f
        p.color = if (light) 0x99527CB9.toInt() else 0x776BA3D5
        val orbit = Path()
        // The orbit is a fixed 2D curve that is not passed through point(), so it ignores the
        // coin's sway. At angle 0 it sits at (cx, cy + 54). It uses 121 steps so the last point
        // closes the loop.
        for (i in 0..120) {
            val a = i * 2f * PI.toFloat() / 120f
            val x = cx + sin(a) * 185f
            val y = cos(a) * 54f + cy + sin(a) * 28f
            if (i == 0) orbit.moveTo(x, y) else orbit.lineTo(x, y)
        }
        c.drawPath(orbit, p)
        p.style = Paint.Style.FILL
        // The dot uses the same formula as the orbit at angle 1.2·time, so it always stays on the
        // drawn curve.
        val a = 1.2f * time
        p.color = accent
        c.drawCircle(cx + sin(a) * 185f, cos(a) * 54f + cy + sin(a) * 28f, 6f, p)
    }

    /**
     * V holds a rotated 3D point. A larger z means nearer to the viewer in project.
     */
    private data class V(val x: Float, val y: Float, val z: Float)
}
