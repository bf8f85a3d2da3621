// Stand-in for the Google Mobile Ads SDK's AppOpenAd (see ../MobileAds.kt).
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInFullScreenAd

class AppOpenAd private constructor(adUnitId: String) : StandInFullScreenAd(adUnitId) {
    fun show(activity: Activity) = present(activity, null)

    companion object {
        // Context and request are ignored here, whereas the SDK's load sends the request.
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) = deliver(AppOpenAd(adUnitId), callback)
    }
}

abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()
