// Stand-in for the Google Mobile Ads SDK's RewardedInterstitialAd (see ../MobileAds.kt).
package com.google.android.gms.ads.rewardedinterstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.StandInFullScreenAd

class RewardedInterstitialAd private constructor(adUnitId: String) : StandInFullScreenAd(adUnitId) {
    /**
     * Always grants the reward, unlike the SDK, which rewards only an ad watched long enough.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(activity, listener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedInterstitialAdLoadCallback) = deliver(RewardedInterstitialAd(adUnitId), callback)
    }
}

abstract class RewardedInterstitialAdLoadCallback : AdLoadCallback<RewardedInterstitialAd>()
