// Stand-in for the ads SDK's rewarded ad, with no ad network behind it. Loading always yields an ad
// (on the main looper); showing one pays the reward listener once and then reports the dismissal.
// A shown ad is spent: showing it again fails through the callback.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) = Unit
}

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad was already shown."))
            return
        }
        shown = true
        listener.onUserEarnedReward(RewardItem(1, "reward"))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, callback: RewardedAdLoadCallback) {
            // Loading here never fails and ignores the context; the real SDK requests an ad over
            // the network and can report a load failure.
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(RewardedAd(adUnitId)) }
        }
    }
}
