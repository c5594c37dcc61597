/*
 * Keeps a size label in step with the seek bar, showing 85 plus the progress as a percentage.
 * Progress 0 reads 85% and progress 30 reads 115%.
 */
package com.ralledor.network

import android.widget.SeekBar
import android.widget.TextView

class SizeLabelSeekListener(
    private val sizeLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        sizeLabel.text = activity.featureText(
            "Yazı boyutu: {size}%",
            "Text size: {size}%"
        ).replace("{size}", (85 + progress).toString())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
