/*
 * Builds a 4×3 PIN keypad in code. Rows 0–2 hold digits 1–9, and the bottom row holds a biometric
 * or clear key, then 0, then a delete key. Each key calls the matching callback passed in, then
 * gives haptic feedback and, when motion is allowed, a brief press-scale animation. Every key is
 * kept in a list, so setInputEnabled can disable and dim them all together and detaching can
 * cancel their animations and restore their scale.
 */
package com.ralledor.network

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

class SecurityPinKeypad(
    context: Context,
    private val day: Boolean,
    private val reducedMotion: Boolean,
    clearLabel: String,
    deleteLabel: String,
    biometricLabel: String,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onBiometric: (() -> Unit)? = null,
) : LinearLayout(context) {
    private val density = resources.displayMetrics.density
    private val keys = mutableListOf<View>()

    private fun dp(value: Int): Int = (value * density).toInt()

    init {
        orientation = VERTICAL
        // Forced left-to-right, so the digit grid and the delete key keep their positions in
        // right-to-left locales.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // No view state of the keypad or its keys is saved or restored.
        isSaveEnabled = false
        clipChildren = false
        clipToPadding = false
        repeat(4) { row ->
            val rowView = LinearLayout(context).apply {
                orientation = HORIZONTAL
                clipChildren = false
            }
            val fontScale = resources.configuration.fontScale
            // Key height grows with font scale: at density 2 and scale 1.5, 28*2*1.5 + 32 = 116
            // px, which beats the 104 px floor.
            val keyHeight = maxOf(dp(52), (28 * density * fontScale + dp(16)).toInt())
            addView(rowView, LayoutParams(LayoutParams.MATCH_PARENT, keyHeight)
                .apply { if (row > 0) topMargin = dp(8) })
            repeat(3) { col ->
                val control = when {
                    row < 3 || col == 1 -> Button(context).apply {
                        // Digit from position: row 1, col 2 gives '1'.code + 5, which is '6', and
                        // the bottom row's middle key is '0'.
                        val ch = if (row == 3) '0' else ('1'.code + row * 3 + col).toChar()
                        text = ch.toString(); textSize = 24f; isAllCaps = false
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setTextColor(BlockenixStyle.text(day))
                        setOnClickListener { onDigit(ch); feedback(this) }
                    }
                    // The bottom-left key is the biometric button when a callback was given, and a
                    // text clear key otherwise.
                    col == 0 && onBiometric != null -> ImageButton(context).apply {
                        setImageDrawable(PinKeyGlyph(true, BlockenixStyle.accent(day), density))
                        scaleType = ImageView.ScaleType.CENTER
                        contentDescription = biometricLabel
                        setOnClickListener { onBiometric(); feedback(this) }
                    }
                    col == 0 -> Button(context).apply {
                        text = clearLabel; textSize = 12f; isAllCaps = false
                        setTextColor(BlockenixStyle.muted(day))
                        setOnClickListener { onClear(); feedback(this) }
                    }
                    else -> ImageButton(context).apply {
                        setImageDrawable(PinKeyGlyph(false, BlockenixStyle.text(day), density))
                        scaleType = ImageView.ScaleType.CENTER
                        contentDescription = deleteLabel
                        setOnClickListener { onDelete(); feedback(this) }
                        // A long press on delete clears the whole entry, and returning true
                        // consumes the press so no click follows.
                        setOnLongClickListener { onClear(); feedback(this); true }
                    }
                }
                control.minimumWidth = 0
                control.minimumHeight = 0
                control.setPadding(dp(10), dp(7), dp(10), dp(7))
                // Ripple over the depth background, masked by an opaque rounded rectangle so the
                // ripple stays inside 12 dp corners.
                control.background = RippleDrawable(
                    ColorStateList.valueOf(if (day) 0x263264D8 else 0x3366D9EF),
                    DepthButton(day, false, false, false, density),
                    GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(12).toFloat() })
                // Clearing the tint and the state list animator stops the theme's default button
                // tint and press animation from acting on the custom background and elevation.
                control.backgroundTintList = null
                control.stateListAnimator = null
                control.elevation = dp(2).toFloat()
                control.isSaveEnabled = false
                // Touches are dropped while another window obscures the keypad.
                control.filterTouchesWhenObscured = true
                rowView.addView(control, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    if (col > 0) leftMargin = dp(10)
                })
                keys += control
            }
        }
    }

    private fun feedback(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The scale animation is skipped under reduced motion or when the system animator scale is
        // zero, but the haptic tap above still fires.
        val animationsEnabled = !reducedMotion && Settings.Global.getFloat(
            view.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
        if (!animationsEnabled) return
        // Cancelling first makes rapid taps restart from 0.96 instead of stacking animations.
        view.animate().cancel()
        view.scaleX = .96f; view.scaleY = .96f
        view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
    }

    fun setInputEnabled(enabled: Boolean) {
        keys.forEach { it.isEnabled = enabled; it.alpha = if (enabled) 1f else .42f }
    }

    override fun onDetachedFromWindow() {
        // Scale is reset so a key detached mid-animation is not left shrunk if it is attached
        // again.
        keys.forEach { it.animate().cancel(); it.scaleX = 1f; it.scaleY = 1f }
        super.onDetachedFromWindow()
    }
}
