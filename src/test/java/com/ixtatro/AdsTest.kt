/*
 * Robolectric tests of the ad side: each test starts a fresh host activity with only the formats
 * it needs, drives the package-level show, hide and availability calls, and then checks the
 * dispatcher's events, the ad views in the content frame and what reached Adjust, Firebase and the
 * saver. Those calls are posted to the main looper, so most steps are followed by idle() before
 * anything is checked.
 */
package com.ixtatro

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ixtatro.Host.adjusted
import com.ixtatro.Host.await
import com.ixtatro.Host.idle
import com.ixtatro.Host.logs
import com.ixtatro.ads.AdFormat
import com.ixtatro.ads.IEventDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty list; entries
     * are "id event", e.g. "2 rewarded".
     */
    private val heard = mutableListOf<String>()
    private val dispatcher = object : IEventDispatcher {
        override fun dispatchEvent(adFormatId: Int, event: String) { heard += "$adFormatId $event" }
    }

    /**
     * newAdView adds its views through addContentView, so they are direct children of
     * android.R.id.content.
     */
    private fun adViews(game: Activity) =
        game.findViewById<ViewGroup>(android.R.id.content)!!.children.filterIsInstance<AdView>().toList()

    /** Shows one ad of the format and returns what the dispatcher heard, once the next one has loaded. */
    private fun showOne(format: AdFormat, available: () -> Boolean, show: () -> Unit): List<String> {
        // Only this format is enabled, and the dispatcher records into heard.
        Host.start(format.getId(), dispatcher = dispatcher)
        assertTrue(await(available))
        show()
        idle()
        // The first ad's close already started the next load, so after idle a new ad is expected
        // to be ready.
        assertTrue(available())
        return heard
    }

    @Test
    fun bannerShowsAndHides() {
        Host.start(AdFormat.Banner.getId())
        showBanner()
        // The show call is only posted, so the banner is still hidden until the looper runs.
        assertFalse(isBannerVisible())
        idle()
        assertTrue(isBannerVisible())
        hideBanner()
        idle()
        assertFalse(isBannerVisible())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun mediumRectangleShowsWhereAskedHidesAndIsDestroyed() {
        val game = Host.start(AdFormat.MediumRectangle.getId()).get()
        // Under xhdpi the density is 2, so left 1, right 2, top 3 and bottom 4 dp become margins
        // of 2, 4, 6 and 8 px.
        showMediumRectangle(Gravity.TOP or Gravity.END, 1, 2, 3, 4)
        idle()
        assertTrue(isMediumRectangleVisible())
        val first = adViews(game).single()
        val params = first.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(Gravity.TOP or Gravity.END, 2, 4, 6, 8),
            listOf(params.gravity, params.leftMargin, params.rightMargin, params.topMargin, params.bottomMargin))
        hideMediumRectangle()
        idle()
        assertFalse(isMediumRectangleVisible())
        destoryMediumRectangle()
        idle()
        // Destroying removes the view from the content frame, not just hides it.
        assertTrue(adViews(game).isEmpty())
        showMediumRectangle(Gravity.CENTER, 0, 0, 0, 0)
        idle()
        // A show after the destroy must build and load a new view, not bring back the first one.
        assertTrue(isMediumRectangleVisible() && adViews(game).single() !== first)
    }

    @Test
    fun interstitialIsShownCountedAndLoadsAgain() {
        assertEquals(listOf("1 shown", "1 closed"),
            showOne(AdFormat.InterstitialAd, ::isInterstitialAdAvailable, ::showInterstitialAd))
        // Showing one interstitial is expected to add 1 to the saved count and send it to Firebase
        // as count=1.
        assertEquals(1, saver.getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT"))
        assertTrue(Host.firebased("interstitialad_started", "count=1}"))
    }

    @Test
    fun rewardedAdRewardsAndLoadsAgain() {
        // The reward is expected between shown and closed, because the reward listener fires while
        // the ad is on screen.
        assertEquals(listOf("2 shown", "2 rewarded", "2 closed"),
            showOne(AdFormat.RewardedAd, ::isRewardedAdAvailable, ::showRewardedAd))
    }

    @Test
    fun rewardedInterstitialAdRewardsAndLoadsAgain() {
        assertEquals(listOf("3 shown", "3 rewarded", "3 closed"),
            showOne(AdFormat.RewardedInterstitialAd, ::isRewardedInterstitialAdAvailable, ::showRewardedInterstitialAd))
    }

    @Test
    fun openAdIsShownAndLoadsAgain() {
        assertEquals(listOf("4 shown", "4 closed"), showOne(AdFormat.OpenAd, ::isOpenAdAvailable, ::showOpenAd))
    }

    @Test
    fun everyImpressionAndItsRevenueReachAdjustAndFirebase() {
        // All six formats are enabled, so every show here has an ad.
        Host.start(*AdFormat.values().map { it.getId() }.toIntArray())
        showBanner()
        showMediumRectangle(Gravity.CENTER, 0, 0, 0, 0)
        showInterstitialAd()
        showRewardedAd()
        showRewardedInterstitialAd()
        showOpenAd()
        idle()
        for (format in AdFormat.values()) {
            // The test unit ids end in the format id plus one, e.g. Banner, id 0, uses a unit
            // ending in 1.
            val unit = "placement" to "ca-app-pub-0000000000000000/000000000${format.getId() + 1}"
            assertTrue(adjusted("imp001", "adformat" to format.name, unit))
            assertTrue(adjusted("rev001", "adformat" to format.name, unit, "revenue" to "0.002", "currencyCode" to "USD"))
        }
        // Six paid events of 0.002 each are expected to add up to exactly three
        // Total_Ads_Revenue_001 events.
        assertTrue(await { logs("FA").count { it.contains("name=Total_Ads_Revenue_001,") } == 3 })
    }

    @Test
    fun aShowWithoutAnAdFailsAndShowsNothing() {
        Host.start(AdFormat.InterstitialAd.getId(), dispatcher = dispatcher)
        showInterstitialAd()
        showInterstitialAd()
        idle()
        // The first show uses the only loaded ad and reports shown and closed; the reload has not
        // finished when the second show runs, so it hears only "failed".
        assertEquals(listOf("1 shown", "1 closed", "1 failed"), heard)
    }

    @Test
    fun testModeMakesThisDeviceATestDevice() {
        Host.start(enableAdsTest = true)
        // This is the upper-case MD5 hex of the ANDROID_ID that Host.start writes, as
        // setTestEnable derives it.
        assertEquals(listOf("314613E643DD403A2532407B3F2678C7"), MobileAds.getRequestConfiguration().testDeviceIds)
    }
}
