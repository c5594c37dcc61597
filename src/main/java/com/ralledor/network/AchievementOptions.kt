/*
 * Flags passed to the renderer on each draw; earnings, activity, level and badges default on, the
 * rest off.
 */
package com.ralledor.network

data class AchievementOptions(
    val username: Boolean = false,
    val balance: Boolean = false,
    val earnings: Boolean = true,
    val activity: Boolean = true,
    val level: Boolean = true,
    val badges: Boolean = true,
    val invite: Boolean = false,
    val light: Boolean = false
)
