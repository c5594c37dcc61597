/*
 * Clears the activity's rewarded ad and load flag and restores the reward button when a
 * full-screen ad closes or fails to show. Only a dismissal refreshes the profile; a failure shows
 * a toast that includes the ad error message.
 */
package com.ralledor.network

import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RewardedFullScreenCallback(
    private val activity: MainActivity
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.rewardedAd = null
        activity.adLoadInFlight = false
        activity.restoreRewardButton()
        activity.refreshProfile()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        activity.rewardedAd = null
        activity.adLoadInFlight = false
        activity.restoreRewardButton()
        Toast.makeText(
            activity,
            activity.tx("Reklam gösterilemedi.") + " " + error.message,
            Toast.LENGTH_LONG
        ).show()
    }
}
