/*
 * Exposes the top-level functions the host game calls and owns the single shared instances of the
 * event bus, saver and data agents. init has to run first: it queues ads setup on the idle main
 * handler, records the A/B group and starts each agent. Show, hide and destroy calls are queued
 * the same way, while availability and visibility checks query UniAds at once. Logging functions
 * send each event to Firebase and TalkingData, and a completed mission also goes through the event
 * bus.
 */
package com.ixtatro

import android.app.Activity
import android.view.View
import com.ixtatro.ads.AdFormat
import com.ixtatro.ads.BannerStyle
import com.ixtatro.ads.IEventDispatcher
import com.ixtatro.ads.UniAds
import com.ixtatro.data.AdjustAgent
import com.ixtatro.data.FacebookAgent
import com.ixtatro.data.FirebaseAgent
import com.ixtatro.data.GoogleConversion
import com.ixtatro.data.TalkingDataAgent
import com.ixtatro.toolkit.SpecialCaseHandler
import com.ixtatro.toolkit.Utils

/**
 * Created when this file's class loads but not usable until init calls their init; EventBus reads
 * these same instances.
 */
val eventBus = EventBus()
val saver = Saver()
val adjustAgent = AdjustAgent()
val facebookAgent = FacebookAgent()
val googleConversion = GoogleConversion()
val firebaseAgent = FirebaseAgent()
val talkingDataAgent = TalkingDataAgent()

val TAG = "InvokerKt"

fun init(mainActivity: Activity,
         mainContent: View,
         bannerAdaptiveType: Int,
         bannerRatio: Float,
         eventDispatcher: IEventDispatcher,
         abTestingId: Int,
         enableAdsTest: Boolean
) {
    // special case
    SpecialCaseHandler.preloadWebView()

    // init ads manager
    if (enableAdsTest) {
        // Runs synchronously, so test mode is already set when the queued UniAds.init executes.
        UniAds.setTestEnable(mainActivity)
    }
    Utils.addIdleMainHandler {
        UniAds.init(mainActivity,
            mainContent,
            BannerStyle.newAdaptive(bannerAdaptiveType, bannerRatio),
            BannerStyle.newMediumRectangle(),
            eventDispatcher
        )
    }

    // save ab test group id
    abGroupId = abTestingId

    // init data agents
    saver.init(mainActivity)
    // saver.init above only launches its load on an IO coroutine, so these agents may start while
    // saver is still empty.
    adjustAgent.init(mainActivity)
    facebookAgent.init(mainActivity)
    googleConversion.init(mainActivity)
    firebaseAgent.init(mainActivity)
    talkingDataAgent.init(mainActivity)
}

/**
 * Only turns flags on: ids that match no format are ignored, repeated ids are harmless, and
 * nothing here switches a format off.
 */
fun setAdEnable(vararg adformatIds: Int) {
    for (format in adformatIds) {
        when (format) {
            AdFormat.Banner.getId() -> UniAds.bannerEnable = true
            AdFormat.InterstitialAd.getId() -> UniAds.interstitialAdEnable = true
            AdFormat.RewardedAd.getId() -> UniAds.rewardedAdEnable = true
            AdFormat.RewardedInterstitialAd.getId() -> UniAds.rewardedInterstitialAdEnable = true
            AdFormat.OpenAd.getId() -> UniAds.openAdEnable = true
            AdFormat.MediumRectangle.getId() -> UniAds.mediumRectangleEnable = true
        }
    }
}

fun isBannerVisible(): Boolean {
    // Answered immediately, so the result can lag behind a showBanner or hideBanner still waiting
    // on the idle handler.
    return UniAds.isBannerVisible()
}

fun showBanner() {
    Utils.addIdleMainHandler { UniAds.setBannerVisible() }
}

fun hideBanner() {
    Utils.addIdleMainHandler { UniAds.setBannerInvisible() }
}

fun isMediumRectangleVisible(): Boolean {
    return UniAds.isMedRectVisible()
}

fun showMediumRectangle(align: Int, leftMarginInDp: Int, rightMarginInDp: Int, topMarginInDp: Int, bottomMarginInDp: Int) {
    Utils.addIdleMainHandler {
        // Layout is applied before visibility in the same queued block, so the rectangle appears
        // at its new position.
        UniAds.setMedRectLayout(align, leftMarginInDp, rightMarginInDp, topMarginInDp, bottomMarginInDp)
        UniAds.setMedRectVisible()
    }
}

fun hideMediumRectangle() {
    Utils.addIdleMainHandler { UniAds.setMedRectInvisible() }
}

fun destoryMediumRectangle() {
    Utils.addIdleMainHandler { UniAds.destroyMedRect() }
}

fun isInterstitialAdAvailable(): Boolean {
    return UniAds.interstitialAd.isAvailable()
}

fun showInterstitialAd() {
    Utils.addIdleMainHandler { UniAds.interstitialAd.show() }
}

fun isRewardedAdAvailable(): Boolean {
    return UniAds.rewardedAd.isAvailable()
}

fun showRewardedAd() {
    Utils.addIdleMainHandler { UniAds.rewardedAd.show() }
}

fun isRewardedInterstitialAdAvailable(): Boolean {
    return UniAds.rewardedInterstitialAd.isAvailable()
}

fun showRewardedInterstitialAd() {
    Utils.addIdleMainHandler { UniAds.rewardedInterstitialAd.show() }
}

fun isOpenAdAvailable(): Boolean {
    return UniAds.openAd.isAvailable()
}

fun showOpenAd() {
    Utils.addIdleMainHandler { UniAds.openAd.show() }
}

fun logMissionBegin(missionId: String) {
    talkingDataAgent.onMissionBegin(missionId)
}

fun logMissionCompleted(missionId: String) {
    talkingDataAgent.onMissionCompleted(missionId)
    // The mission id is reused as the level and inserted unquoted into the conversion JSON: "5"
    // gives {"level": 5}.
    eventBus.onLevelAchieved(missionId)
}

fun logMissionFailed(missionId: String, cause: String) {
    talkingDataAgent.onMissionFailed(missionId, cause)
}

fun logLevel(level: Int) {
    talkingDataAgent.setLevel(level)
}

fun logEvent(eventName: String, params: Map<String, Any>) {
    // Both agents get identical arguments; the overloads below differ only in the type of value
    // passed through.
    firebaseAgent.logEvent(eventName, params)
    talkingDataAgent.logEvent(eventName, params)
}

fun logEvent(eventName: String, paramName: String, paramValue: String) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

fun logEvent(eventName: String, paramName: String, paramValue: Int) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

fun logEvent(eventName: String, paramName: String, paramValue: Double) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

fun logEvent(eventName: String, paramName: String, paramValue: Float) {
    firebaseAgent.logEvent(eventName, paramName, paramValue)
    talkingDataAgent.logEvent(eventName, paramName, paramValue)
}

/**
 * Stays null until init stores the test group.
 */
var abGroupId: Int? = null
