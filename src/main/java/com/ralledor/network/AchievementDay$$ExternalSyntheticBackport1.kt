/*
 * Declares an empty class with no members, fields or behavior.
 */
package com.ralledor.network

class `AchievementDay$$ExternalSyntheticBackport1`
