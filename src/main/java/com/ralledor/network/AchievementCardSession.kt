/*
 * Holds at most one AchievementFacts under a random UUID key; each put drops earlier entries, and
 * take removes it.
 */
package com.ralledor.network

import java.util.UUID

object AchievementCardSession {
    private val pending = linkedMapOf<String, AchievementFacts>()

    @Synchronized
    fun put(value: AchievementFacts): String {
        pending.clear()
        return UUID.randomUUID().toString().also { pending[it] = value }
    }

    @Synchronized
    fun take(key: String): AchievementFacts? = pending.remove(key)
}
