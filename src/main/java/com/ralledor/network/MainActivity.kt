package com.ralledor.network

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.rewarded.RewardedAd
import org.json.JSONObject

class MainActivity : Activity() {
    var rewardedAd: RewardedAd? = null
    var adLoadInFlight = false
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }
    fun restoreRewardButton() {}
    fun refreshProfile() {}
    fun tx(turkish: String) = turkish
    fun featureText(tr: String, en: String) = en
    fun api(path: String, method: String, body: JSONObject?): JSONObject = JSONObject()
}
