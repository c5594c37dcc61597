/*
 * Parses a JSON payload into a snapshot of a user's seven UTC days of earnings, plus profile
 * fields and badges. parse checks each constraint with require, throwing IllegalArgumentException
 * on any mismatch, while JSONObject getters throw JSONException for missing or mistyped keys, so
 * callers must handle both. The total earnings and active-day count are recomputed from days on
 * every access rather than stored.
 */
package com.ralledor.network

import java.time.LocalDate
import org.json.JSONObject

data class AchievementFacts(
    val username: String,
    val referralCode: String,
    val generatedAt: String,
    val balance: Long,
    val level: Int,
    val days: List<AchievementDay>,
    val badges: List<String>
) {
    val earned: Long get() = days.sumOf { it.earned }
    val activeDays: Int get() = days.count { it.active }
    /**
     * parse limits the code to A-Z and 0-9, which need no query escaping; building the class
     * directly skips that check.
     */
    val inviteUrl: String get() = "https://nimbrel.example/invite.html?code=$referralCode"

    companion object {
        fun parse(data: JSONObject): AchievementFacts {
            require(data.getString("timezone") == "UTC")
            val raw = data.getJSONArray("days")
            // Exactly seven entries are required; a shorter or longer array fails before any day
            // is read.
            require(raw.length() == 7)
            val parsedDays = (0 until 7).map { index ->
                val value = raw.getJSONObject(index)
                AchievementDay(
                    date = LocalDate.parse(value.getString("date")),
                    earned = value.getLong("earned_hundredths").also { require(it >= 0) },
                    active = value.getBoolean("active")
                )
            }
            // Each seven-day response must describe one continuous UTC window that
            // agrees with both the printed period and the calculated total.
            require(parsedDays.zipWithNext().all { (left, right) -> left.date.plusDays(1) == right.date })
            require(
                data.getString("period_start") == parsedDays.first().date.toString() &&
                    data.getString("period_end") == parsedDays.last().date.toString()
            )
            // The top-level total must equal the per-day sum, e.g. six days of 0 and one of 250
            // require 250.
            require(data.getLong("earned_hundredths") == parsedDays.sumOf { it.earned })
            // Validate the account name and invite code formats.
            val badges = data.getJSONArray("badges")
            val username = data.getString("username").also {
                require(it.matches(Regex("^[A-Za-z0-9_]{3,24}$")))
            }
            val referralCode = data.getString("referral_code").also {
                require(it.matches(Regex("^[A-Z0-9]{4,24}$")))
            }
            return AchievementFacts(
                username = username,
                referralCode = referralCode,
                generatedAt = data.getString("generated_at"),
                balance = data.getLong("balance_hundredths"),
                level = data.getInt("level").coerceAtLeast(1),
                days = parsedDays,
                badges = (0 until badges.length()).map(badges::getString)
            )
        }
    }
}
