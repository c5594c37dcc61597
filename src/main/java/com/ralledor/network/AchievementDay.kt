/*
 * Holds one day's date, its earned amount in hundredths and an activity flag.
 */
package com.ralledor.network

import java.time.LocalDate

data class AchievementDay(
    val date: LocalDate,
    val earned: Long,
    val active: Boolean
)
