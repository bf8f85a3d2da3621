/*
 * Shows Google Mobile Ads banners, a medium rectangle and four kinds of full-screen ads over a
 * game activity, and reports what happens to each of them. init stores the activity and
 * dispatcher, sizes the two banner-type views from the main content's width, adds them hidden over
 * the content and starts a load for each enabled full-screen format, so the enable flags must be
 * set before it runs. Each FullScreenAd keeps at most one loaded ad as a closure; show consumes
 * it, reports shown, rewarded, closed or failed through the dispatcher, and reloads once the ad
 * closes or fails to show. Impressions and paid events of every format go to eventBus with the
 * format name and the unit id.
 */
package com.ixtatro.ads

import android.app.Activity
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.ixtatro.R
import com.ixtatro.eventBus
import java.security.MessageDigest

/**
 * The ads manager over the Google Mobile Ads API. Everything but the flags, the visibility reads
 * and setTestEnable runs on the main thread; Invoker posts its calls there. Only enabled formats
 * are loaded by init.
 */
object UniAds {
    private val TAG = "UniAds"

    /**
     * bannerEnable and the four full-screen flags are read only inside init; mediumRectangleEnable
     * is read each time medRect() needs a view, so it can still take effect after init.
     */
    var bannerEnable = false
    var interstitialAdEnable = false
    var rewardedAdEnable = false
    var rewardedInterstitialAdEnable = false
    var openAdEnable = false
    var mediumRectangleEnable = false

    /**
     * These three are set by init, and any use before init throws
     * UninitializedPropertyAccessException; medRectSize keeps the init-time width, so every medium
     * rectangle built later gets the same size.
     */
    private lateinit var activity: Activity
    private lateinit var eventDispatcher: IEventDispatcher
    private lateinit var medRectSize: AdSize
    /**
     * These are null when the format is disabled, which turns every visibility call on them into a
     * no-op and makes the visibility reads return false.
     */
    private var banner: AdView? = null
    private var medRect: AdView? = null

    /**
     * All four exist from the start, but each reads its unit id resource only when it loads or
     * shows, which needs init to have set activity.
     */
    val interstitialAd = FullScreenAd(AdFormat.InterstitialAd, R.string.ADMOB_UNIT_INTERSTITIAL)
    val rewardedAd = FullScreenAd(AdFormat.RewardedAd, R.string.ADMOB_UNIT_REWARDED)
    val rewardedInterstitialAd = FullScreenAd(AdFormat.RewardedInterstitialAd, R.string.ADMOB_UNIT_REWARDED_INTERSTITIAL)
    val openAd = FullScreenAd(AdFormat.OpenAd, R.string.ADMOB_UNIT_OPEN)

    /**
     * Makes this device a test device: its id is the MD5 of ANDROID_ID in upper-case hex.
     */
    fun setTestEnable(activity: Activity) {
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // MD5 always gives 16 bytes, so the id is 32 upper-case hex digits; %02X on a Byte prints
        // its unsigned value with a leading zero, e.g. 10 gives "0A" and -1 gives "FF".
        val deviceId = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            .joinToString("") { "%02X".format(it) }
        // This replaces the whole request configuration with one that holds only this device's id.
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(listOf(deviceId)).build())
    }

    /**
     * The banner (bottom centre) and the medium rectangle are laid over the activity's content,
     * hidden at first.
     */
    fun init(activity: Activity, mainContent: View, bannerStyle: BannerStyle, medRectStyle: BannerStyle,
             eventDispatcher: IEventDispatcher) {
        // These are stored first because newAdView and FullScreenAd.load both read activity.
        this.activity = activity
        this.eventDispatcher = eventDispatcher
        MobileAds.initialize(activity)

        // This converts pixels to dp, e.g. 1080 px at density 3.0 gives 360 dp; BannerStyle then
        // multiplies it by its ratio.
        val contentWidthDp = mainContent.width / activity.resources.displayMetrics.density
        // The size is worked out even when the medium rectangle is disabled, so that medRect() can
        // build one later.
        medRectSize = medRectStyle.toAdSize(activity, contentWidthDp)
        banner = if (!bannerEnable) null else newAdView(AdFormat.Banner, R.string.ADMOB_UNIT_BANNER,
            bannerStyle.toAdSize(activity, contentWidthDp), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The field is reset so medRect() builds a new view now when enabled; that view starts
        // loading at once, well before the first show.
        medRect = null
        medRect()
        if (interstitialAdEnable) interstitialAd.load()
        if (rewardedAdEnable) rewardedAd.load()
        if (rewardedInterstitialAdEnable) rewardedInterstitialAd.load()
        if (openAdEnable) openAd.load()
    }

    fun isBannerVisible(): Boolean = banner?.visibility == View.VISIBLE
    /**
     * GONE rather than INVISIBLE, so a hidden banner takes no layout space in the content frame.
     */
    fun setBannerVisible() { banner?.visibility = View.VISIBLE }
    fun setBannerInvisible() { banner?.visibility = View.GONE }

    /**
     * This reads the field, not medRect(), so asking never creates a view.
     */
    fun isMedRectVisible(): Boolean = medRect?.visibility == View.VISIBLE

    /**
     * align is a Gravity value; the margins are in dp.
     */
    fun setMedRectLayout(align: Int, left: Int, right: Int, top: Int, bottom: Int) {
        // medRect() builds a new view on demand, so a layout call after destroyMedRect makes and
        // loads a fresh one; when the format is disabled it returns null and nothing happens.
        val view = medRect() ?: return
        val density = activity.resources.displayMetrics.density
        // The cast holds because newAdView added the view with FrameLayout.LayoutParams; assigning
        // layoutParams again makes the view lay itself out anew.
        view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = align
            // setMargins takes left, top, right, bottom, unlike this method's own parameter order;
            // dp become px truncated, e.g. 3 dp at density 2.0 give 6 px and 1 dp at 1.5 gives 1
            // px.
            setMargins((left * density).toInt(), (top * density).toInt(), (right * density).toInt(), (bottom * density).toInt())
        }
    }
    fun setMedRectVisible() { medRect()?.visibility = View.VISIBLE }
    /**
     * Hiding uses the field, so it never creates a view.
     */
    fun setMedRectInvisible() { medRect?.visibility = View.GONE }

    /**
     * A later layout or show loads a new medium rectangle.
     */
    fun destroyMedRect() {
        // Nothing happens when no medium rectangle exists.
        val view = medRect ?: return
        (view.parent as ViewGroup).removeView(view)
        view.destroy()
        // Clearing the field is what lets the next medRect() call build and load a new view.
        medRect = null
    }

    private fun medRect(): AdView? {
        // A view is built only when none exists and the format is enabled; otherwise the current
        // field is returned, which is null while disabled.
        if (medRect == null && mediumRectangleEnable) {
            medRect = newAdView(AdFormat.MediumRectangle, R.string.ADMOB_UNIT_MEDIUM_RECTANGLE, medRectSize, Gravity.CENTER)
        }
        return medRect
    }

    /**
     * The size and unit id are set before loadAd, which the AdView needs; the view starts GONE and
     * is overlaid on the activity's content with WRAP_CONTENT and the given gravity, so it loads
     * while still hidden.
     */
    private fun newAdView(format: AdFormat, unitIdRes: Int, size: AdSize, gravity: Int) = AdView(activity).apply {
        adSize = size
        adUnitId = activity.getString(unitIdRes)
        visibility = View.GONE
        adListener = object : AdListener() {
            // adUnitId and responseInfo are read when the callback fires, so they describe the ad
            // that made the impression.
            override fun onAdImpression() = onImpression(format, adUnitId, responseInfo)
        }
        onPaidEventListener = OnPaidEventListener { onPaidEvent(format, adUnitId, responseInfo, it) }
        activity.addContentView(this, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity))
        loadAd(AdRequest.Builder().build())
    }

    private fun onImpression(format: AdFormat, unitId: String, info: ResponseInfo?) {
        // The network is the mediation adapter's class name, or an empty string when no response
        // info exists.
        eventBus.onAdImpression(info?.mediationAdapterClassName ?: "", unitId, format.name)
    }

    private fun onPaidEvent(format: AdFormat, unitId: String, info: ResponseInfo?, value: AdValue) {
        // valueMicros is in millionths of the currency, e.g. 2000 micros give 0.002; the precision
        // type goes out as its integer as text.
        eventBus.onAdImpressionRevenue(info?.mediationAdapterClassName ?: "", unitId, format.name,
            value.precisionType.toString(), value.currencyCode, (value.valueMicros / 1e6).toFloat())
    }

    /**
     * The id sent to the game is the format's ordinal, e.g. RewardedAd is 2.
     */
    private fun dispatch(format: AdFormat, event: String) = eventDispatcher.dispatchEvent(format.getId(), event)

    /**
     * One loaded ad at a time; it is used up by show, and the next one loads once it has closed.
     */
    class FullScreenAd(private val format: AdFormat, private val unitIdRes: Int) {
        private var info: ResponseInfo? = null
        // present holds the loaded ad as a closure that attaches the callbacks and shows it; null
        // means nothing has loaded yet or the last ad has been used up.
        private var present: ((FullScreenContentCallback, OnPaidEventListener) -> Unit)? = null

        fun isAvailable(): Boolean = present != null

        // This is called only from the success callbacks of load, storing the ad's response info
        // next to its show closure.
        private fun loaded(info: ResponseInfo?, present: (FullScreenContentCallback, OnPaidEventListener) -> Unit) {
            this.info = info
            this.present = present
        }

        // Called by init for each enabled format, and again after every close or failed show.
        internal fun load() {
            val unitId = activity.getString(unitIdRes)
            val request = AdRequest.Builder().build()
            // One reward listener is built per load; only the two rewarded formats pass it to
            // show.
            val reward = OnUserEarnedRewardListener { dispatch(format, "rewarded") }
            // Interstitial, rewarded and rewarded interstitial have their own branches; every
            // other format, in practice OpenAd, loads an app open ad.
            when (format) {
                AdFormat.InterstitialAd -> InterstitialAd.load(activity, unitId, request, object : InterstitialAdLoadCallback() {
                    // The closure attaches the callback and the paid listener before ad.show, so
                    // no full-screen event can arrive unhandled.
                    override fun onAdLoaded(ad: InterstitialAd) = loaded(ad.responseInfo) { callback, paid ->
                        ad.fullScreenContentCallback = callback; ad.onPaidEventListener = paid; ad.show(activity)
                    }
                })
                AdFormat.RewardedAd -> RewardedAd.load(activity, unitId, request, object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) = loaded(ad.responseInfo) { callback, paid ->
                        ad.fullScreenContentCallback = callback; ad.onPaidEventListener = paid; ad.show(activity, reward)
                    }
                })
                AdFormat.RewardedInterstitialAd -> RewardedInterstitialAd.load(activity, unitId, request, object : RewardedInterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedInterstitialAd) = loaded(ad.responseInfo) { callback, paid ->
                        ad.fullScreenContentCallback = callback; ad.onPaidEventListener = paid; ad.show(activity, reward)
                    }
                })
                else -> AppOpenAd.load(activity, unitId, request, object : AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) = loaded(ad.responseInfo) { callback, paid ->
                        ad.fullScreenContentCallback = callback; ad.onPaidEventListener = paid; ad.show(activity)
                    }
                })
            }
        }

        /**
         * Without a loaded ad the dispatcher hears "failed" and nothing shows.
         */
        fun show() {
            val present = present ?: return dispatch(format, "failed")
            // The unit id and response info are captured before present is cleared, so this ad's
            // callbacks keep reporting it even after a new ad has loaded.
            val unitId = activity.getString(unitIdRes)
            val info = info
            // Clearing before presenting makes isAvailable false at once, so a second show before
            // the reload finishes hears "failed".
            this.present = null
            present(object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    dispatch(format, "shown")
                    // Only interstitials are counted with eventBus.
                    if (format == AdFormat.InterstitialAd) eventBus.onInterstitialAdStarted()
                }
                override fun onAdImpression() = onImpression(format, unitId, info)
                override fun onAdDismissedFullScreenContent() {
                    dispatch(format, "closed")
                    // The next ad starts loading only after this one is dismissed, so isAvailable
                    // stays false while it is on screen.
                    load()
                }
                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    dispatch(format, "failed")
                    // A failed show also reloads, so the format does not stay without an ad.
                    load()
                }
            }, OnPaidEventListener { onPaidEvent(format, unitId, info, it) })
        }
    }
}
