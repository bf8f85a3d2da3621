package com.ixtatro.data

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.ixtatro.R
import com.ixtatro.abGroupId
import com.ixtatro.toolkit.Utils

/**
 * Wraps the Adjust SDK. Event tokens are read from string resources in init, so init must run
 * before any log call, or events are built with a null token.
 */
class AdjustAgent() {
    private val TAG = "AdjustAgent"

    private var appToken: String? = null
    private var evtAdImpression: String? = null
    private var evtAdRevenue: String? = null
    private var evtGoogleConversion: String? = null
    private var evtFBDeeplink: String? = null
    private var evtIronsrcs2s: String? = null
    private var evtLevel: String? = null
    private var evtUnitys2s: String? = null

    fun init(context: Context) {
        appToken = context.getString(R.string.ADJUST_APP_TOKEN)
        evtAdImpression = context.getString(R.string.ADJUST_EVT_AD_IMPRESSION)
        evtAdRevenue = context.getString(R.string.ADJUST_EVT_AD_REVENUE)
        evtGoogleConversion = context.getString(R.string.ADJUST_EVT_GOOGLE_CONVERSION)
        evtFBDeeplink = context.getString(R.string.ADJUST_EVT_FB_DEEPLINK)
        evtIronsrcs2s = context.getString(R.string.ADJUST_EVT_IRONSRCS2S)
        evtLevel = context.getString(R.string.ADJUST_EVT_LEVEL)
        evtUnitys2s = context.getString(R.string.ADJUST_EVT_UNITYS2S)

        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config: AdjustConfig = AdjustConfig(context, appToken, environment, true)
        config.setLogLevel(LogLevel.ERROR) // ASSERT VERBOSE DEBUG INFO WARN ERROR SUPRESS
        // Every build reports to the production environment through the China endpoints.
        config.setUrlStrategy(AdjustConfig.URL_STRATEGY_CHINA) // CHINA INDIA CN
        Adjust.onCreate(config)

        // Every session sent from here on carries the A/B group id as "abtesting".
        Adjust.addSessionCallbackParameter("abtesting", abGroupId.toString())

        // Forward process foreground/background transitions to Adjust once the main thread is idle
        Utils.addIdleMainHandler {
            // ProcessLifecycleOwner resumes with the first visible activity and pauses after the
            // last one leaves. A late observer is brought up to the current state, so ON_RESUME
            // still fires if the app is already in the foreground.
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                private fun onResume() {
                    Adjust.onResume()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                private fun onPause() {
                    Adjust.onPause()
                }
            })
        }
    }

    fun logAdImpression(network: String, placement: String, adformat: String) {
        logEvent(evtAdImpression, "network", network, "placement", placement, "adformat", adformat)
    }

    /**
     * @param network AD network name
     * @param placement AD placement
     * @param adformat AD format
     * @param precisionType revenue precision type
     * @param currencyCode The currency code which this impression's revenue
     * value is denoted in (example, USD...)
     * @param revenue The estimated revenue of this impression
     */
    fun logAdImpressionRevenue(
        network: String,
        placement: String,
        adformat: String,
        precisionType: String,
        currencyCode: String,
        revenue: Float
    ) {
        // Revenue is sent as a string parameter, e.g. 0.25f becomes "0.25".
        logEvent(
            evtAdRevenue,
            "network", network, "placement", placement, "adformat", adformat,
            "precisionType", precisionType, "currencyCode", currencyCode, "revenue", revenue.toString()
        )
    }

    fun logGoogleConversion(conversionData: String) {
        logEvent(evtGoogleConversion, "google_conversion", conversionData)
    }

    fun logFBDeeplink(deeplinkData: String) {
        logEvent(evtFBDeeplink, "fb_deeplink", deeplinkData)
    }

    /**
     * kvArgs are alternating callback parameter keys and values.
     * ex: logEvent(eventToken, "user_guid", guid)
     */
    fun logEvent(eventToken: String?, vararg kvArgs: String) {
        // kvArgs must have even length, because a trailing key makes kvArgs[i + 1] throw. With no
        // kvArgs the event is tracked with no parameters.
        val event = AdjustEvent(eventToken)
        var i = 0
        while (i < kvArgs.size) {
            event.addCallbackParameter(kvArgs[i], kvArgs[i + 1])
            i += 2
        }
        Adjust.trackEvent(event)
    }
}
