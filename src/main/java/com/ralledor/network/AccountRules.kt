/*
 * Stateless rules for correcting server timestamps by a clock offset, turning typed amounts into
 * hundredths, and mapping a plot x coordinate to a day index.
 */
package com.ralledor.network

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

object AccountRules {
    fun serverClockOffset(serverReference: Long?, localReference: Long): Long = when {
        serverReference == null || localReference <= 0L -> 0L
        else -> serverReference - localReference
    }

    /**
     * With server reference 1000 and local 400 the offset is 600, so 5000 maps to 4400; a null
     * server reference or non-positive local reference gives offset zero.
     */
    fun cachedLocalTime(serverTimestamp: Long, serverReference: Long?, localReference: Long): Long =
        serverTimestamp - serverClockOffset(serverReference, localReference)

    fun transferHundredths(raw: String): Long? {
        // A comma separator is accepted, so "12,5" becomes 1250; signs, blanks or three decimals
        // yield null.
        val value = raw.trim().replace(',', '.')
        if (!value.matches(Regex("^[0-9]+(?:\\.[0-9]{1,2})?$"))) return null
        // Values too large for a Long throw in longValueExact and come back as null.
        return runCatching {
            BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
        }.getOrNull()
    }

    fun nearestDay(x: Float, left: Float, plotWidth: Float, count: Int): Int {
        if (count <= 1 || plotWidth <= 0f || !x.isFinite()) return 0
        // Left 0, width 300, count 7, x 160: 160/300*6 = 3.2 rounds to 3; positions outside the
        // plot clamp to 0..6.
        return ((x - left) / plotWidth * (count - 1)).roundToInt().coerceIn(0, count - 1)
    }
}
