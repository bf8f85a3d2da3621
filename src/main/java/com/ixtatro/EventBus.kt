/*
 * Forwards game events to the analytics, attribution and conversion agents held in the top-level
 * values of Invoker.kt, reaching each one through a private getter. Most handlers only pass their
 * arguments through. The Google conversion, interstitial and revenue handlers also read and write
 * state through saver, so a first-open flag, an interstitial counter and a revenue remainder
 * persist between calls. Those handlers rely on saver having finished loading; before that, reads
 * come back null or default and writes are dropped.
 */
package com.ixtatro

class EventBus {
    private val TAG = "EventBus"
    private fun getTalkingDataAgent() = talkingDataAgent
    private fun getAdjustAgent() = adjustAgent
    private fun getSaver() = saver
    private fun getGoogleConversion() = googleConversion
    private fun getFirebaseAgent() = firebaseAgent
    //---------------------------------------------
    // definitions
    //---------------------------------------------
    fun onLevelup(maxLevel: Int) {
        // data
        getTalkingDataAgent().setLevel(maxLevel)
    }

    fun onMissionBegin(mission: String) {
        // data
        getTalkingDataAgent().onMissionBegin(mission)
    }
    fun onMissionCompleted(mission: String) {
        // data
        getTalkingDataAgent().onMissionCompleted(mission)
    }
    fun onMissionFailed(mission: String, cause: String) {
        // data
        getTalkingDataAgent().onMissionFailed(mission, cause)
    }

    fun onDeferredAppLinkDataFetched(targetUri: String) {
        // attribution
        getAdjustAgent().logFBDeeplink(targetUri)
    }

    //---------------------------------------------
    // google conversion
    //---------------------------------------------
    fun onGoogleConversionInited() {
        // conversion
        if (!getSaver().googleConversionFirstOpenEventSent) {
            // Sent only while the saved flag is false. The flag is set in
            // onGoogleConversionFirstOpenEventSent, so every call that arrives before that
            // callback sends again.
            getGoogleConversion().sendFirstOpenEvent()
        }
    }
    /**
     * The flag is saved whether or not the result was attributed, so first-open is not resent
     * either way; Adjust receives the response only when it was attributed.
     */
    fun onGoogleConversionFirstOpenEventSent(attributed: Boolean, response: String) {
        // save
        getSaver().googleConversionFirstOpenEventSent = true

        // adjust
        if (attributed) {
            getAdjustAgent().logGoogleConversion(response)
        }
    }
    fun onLevelAchieved(level: String) {
        // conversion
        getGoogleConversion().sendCustomEvent("level_achieved", "{\"level\": $level}")
        // firebase
        getFirebaseAgent().logEvent("level_up", "level", level)
    }

    //---------------------------------------------
    // ad
    //---------------------------------------------
    fun onInterstitialAdStarted() {
        // counter
        val count = getSaver().getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT") ?: return
        // getInt gives 0 for a missing key and null only before saver has loaded, in which case
        // nothing is counted or sent. The first ad turns 0 into 1 and reports count 1.
        val newCount = count + 1
        getSaver().setInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT", newCount)
        // conversion
        getGoogleConversion().sendCustomEvent("interstitialad_started", "{\"count\": $newCount}")
        // firebase
        getFirebaseAgent().logEvent("interstitialad_started", "count", newCount)
    }

    fun onAdImpression(network: String, placement: String, adformat: String) {
        // adjust
        getAdjustAgent().logAdImpression(network, placement, adformat)
    }
    /**
     * Adjust gets every impression's revenue at once, while Firebase only gets sums batched
     * through the saved cache below.
     */
    fun onAdImpressionRevenue(network: String, placement: String, adformat: String, precisionType: String, currencyCode: String, revenue: Float) {
        // adjust
        getAdjustAgent().logAdImpressionRevenue(network, placement, adformat, precisionType, currencyCode, revenue)

        // firebase
        var cacheValue = (getSaver().getFloat("TaichiTroasCache") ?: 0.0f) + revenue
        // Revenue accumulates in the saved cache until it reaches 0.003, then the whole sum is
        // logged and the cache reset: three impressions of 0.001 log 0.003 on the third. Before
        // saver loads, the cache reads as 0 and the write is skipped, so amounts under the
        // threshold are lost.
        if (cacheValue >= 0.003) {
            getFirebaseAgent().logAdImpressionRevenue(cacheValue)
            cacheValue = 0.0f
        }
        getSaver().setFloat("TaichiTroasCache", cacheValue)
    }
}
