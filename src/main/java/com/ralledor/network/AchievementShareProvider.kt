/*
 * Subclasses FileProvider without overriding anything, so it behaves exactly like FileProvider.
 */
package com.ralledor.network

import androidx.core.content.FileProvider

class AchievementShareProvider : FileProvider()
