package com.ixtatro

import android.view.Gravity
import com.ixtatro.ads.AdFormat
import com.ixtatro.ads.IEventDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The game's part, run by `mvn test -Dtest=ExampleGame`: starts the plug-in, makes one call of each
 * job and prints Robolectric's log, where each SDK and stand-in shows what reached it. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    @Test
    fun play() {
        ShadowLog.stream = System.out
        Host.start(*AdFormat.values().map { it.getId() }.toIntArray(), dispatcher = object : IEventDispatcher {
            override fun dispatchEvent(adFormatId: Int, event: String) =
                println("game heard: ${AdFormat.values()[adFormatId]} $event")
        })
        showBanner()
        showMediumRectangle(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0, 16, 0)
        showInterstitialAd()
        showRewardedAd()
        showRewardedInterstitialAd()
        showOpenAd()
        logMissionBegin("1")
        logMissionCompleted("1")
        logMissionFailed("2", "timeout")
        logLevel(2)
        logEvent("shop_open", "tab", "coins")
        Thread.sleep(3000) // Firebase logs its events about a second later
        Host.idle()
        println("banner visible: ${isBannerVisible()}, medium rectangle visible: ${isMediumRectangleVisible()}")
    }
}
