// Stand-in for the Google Mobile Ads SDK, an ad service that loads nothing without its servers:
// only the members that UniAds calls. Every load succeeds, its callback posted to the main looper;
// each ad earns 2000 micros (USD, estimated) an impression.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

object MobileAds {
    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun initialize(context: Context) {}

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * Context is ignored here, and the height is 15% of width kept within 50..90, so width 320
         * gives 48, which is raised to 50, and width 728 gives 109, which is cut to 90.
         */
        private fun adaptive(width: Int) = AdSize(width, (width * 0.15).toInt().coerceIn(50, 90))

        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = adaptive(width)

        @JvmStatic
        fun getCurrentOrientationInlineAdaptiveBannerAdSize(context: Context, width: Int) = adaptive(width)
    }
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

class ResponseInfo {
    /**
     * Fixed here, whereas in the SDK this names the adapter that served the ad.
     */
    val mediationAdapterClassName: String? = "com.google.ads.mediation.admob.AdMobAdapter"
}

class AdError(val code: Int, val message: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}

abstract class AdListener {
    open fun onAdImpression() {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

private val earned = AdValue(1, "USD", 2000)

/**
 * A solid blue view of its ad size. A loaded ad makes its impression once it is shown.
 */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null
    val responseInfo: ResponseInfo? = ResponseInfo()
    private var loaded = false
    private var impressed = false

    init {
        setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9))
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { loaded = true; impress() }
    }

    fun destroy() {
        loaded = false
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        impress()
    }

    private fun impress() {
        if (!loaded || impressed || !isShown) return
        impressed = true
        adListener?.onAdImpression()
        onPaidEventListener?.onPaidEvent(earned)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).toInt(), ((adSize?.height ?: 0) * density).toInt())
    }
}

/**
 * What the four full-screen ad classes share here: show runs the callbacks in order.
 */
abstract class StandInFullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null
    val responseInfo: ResponseInfo? = ResponseInfo()

    /**
     * Runs every callback at once in this order, whereas the SDK shows the ad and reports
     * dismissal only when the user closes it.
     */
    protected fun present(activity: Activity, reward: OnUserEarnedRewardListener?) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        onPaidEventListener?.onPaidEvent(earned)
        reward?.onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    protected companion object {
        fun <T> deliver(ad: T, callback: AdLoadCallback<T>) {
            Handler(Looper.getMainLooper()).post { callback.onAdLoaded(ad) }
        }
    }
}
