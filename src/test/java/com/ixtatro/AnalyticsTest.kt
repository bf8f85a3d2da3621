/*
 * Robolectric tests of the analytics side: they start the host, fire game and eventBus calls, then
 * wait for what reached TalkingData, Firebase, Adjust, Facebook, the saver and the conversion
 * endpoint. Conversion routes every https URL opened through java.net.URL, sending its one allowed
 * host to an in-process loopback server whose answer a test can set, and failing every other host.
 * Its state lives for the whole JVM, so the tests that depend on it clear urls and set answer
 * before they act, and the class fixes its test order by name.
 */
package com.ixtatro

import android.os.Looper
import android.view.Gravity
import com.facebook.FacebookSdk
import com.ixtatro.Host.adjusted
import com.ixtatro.Host.await
import com.ixtatro.Host.firebased
import com.ixtatro.Host.logs
import com.ixtatro.ads.AdFormat
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The conversion endpoint, answered from loopback; every other https host is offline here. */
private object Conversion {
    /**
     * Every URL the conversion client opened, in order; the list is safe to read from the test
     * thread while the SDK writes from its own.
     */
    val urls = CopyOnWriteArrayList<String>()
    /**
     * The body the loopback server returns on every request; tests swap it to steer the client.
     */
    @Volatile var answer = """{"attributed": true}"""
    /**
     * Port 0 lets the system pick a free port; the bound one is read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }

    init {
        // The JVM accepts this factory only once, which this object's single init ensures;
        // returning null for every protocol other than https keeps the default handlers.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    // Any other https host fails like a device without network.
                    if (url.host != "www.googleadservices.com") throw IOException("offline")
                    urls += url.toString()
                    // The same path and query go to the loopback server over plain http.
                    return URL("http", server.address.hostString, server.address.port, url.file).openConnection()
                }
            }
        }
    }

    /**
     * The query is matched as a substring of any recorded URL, waiting up to await's limit.
     */
    fun sent(query: String) = await { urls.any { it.contains(query) } }
}

/** ProcessLifecycleOwner follows only the JVM's first Application, so the lifecycle test runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun initStartsTheAgentsWithTheAbGroup() {
        // The A/B id 7 is expected in abGroupId, in TalkingData's profile as gameServer=7 and in
        // Adjust's abtesting parameter.
        Host.start(abTestingId = 7)
        assertEquals(7, abGroupId)
        assertTrue(logs("TalkingData").containsAll(listOf(
            "init appId=0123456789ABCDEF0123456789ABCDEF channel=default", "profile 5a1d3c0ffee2b4e7 gameServer=7")))
        assertTrue(logs("FirebaseAgent").contains("Analytics init done. Firebase project_id: ixtatro-placeholder"))
        eventBus.onAdImpression("admob", "unit-1", "Banner")
        assertTrue(adjusted("imp001", "placement" to "unit-1", "adformat" to "Banner", "abtesting" to "7", "network" to "admob"))
        googleConversion.sendCustomEvent("probe")
        // The conversion URL is expected to carry the developer token and link id from the test
        // resources, with app_event_type=custom.
        assertTrue(Conversion.sent("?dev_token=DEV-TOKEN-PLACEHOLDER&link_id=0123456789ABCDEF0123456789ABCDEF&app_event_type=custom"))
    }

    @Test
    fun adjustFollowsTheAppInAndOut() {
        val game = Host.start()
        game.pause().stop()
        // ProcessLifecycleOwner sends its stop event only after a short delay, so one second of
        // looper time passes before the pause is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(await { logs("AdjustPackage").lastOrNull() == "pauseSending" })
        game.start().resume()
        assertTrue(await { logs("AdjustPackage").lastOrNull() == "resumeSending" })
    }

    @Test
    fun missionsReachTalkingDataAndACompletedOneIsALevel() {
        Host.start()
        logMissionBegin("12")
        logMissionCompleted("12")
        logMissionFailed("13", "timeout")
        eventBus.onMissionBegin("14")
        eventBus.onMissionCompleted("14")
        eventBus.onMissionFailed("14", "quit")
        assertEquals(listOf("begin 12", "completed 12", "failed 13 cause=timeout", "begin 14", "completed 14",
            "failed 14 cause=quit").map { "mission $it" }, logs("TalkingData").filter { it.startsWith("mission") })
        // Only the completed mission is expected as a level: 12 reaches Google as level_achieved
        // with {"level": 12} and Firebase as level_up.
        assertTrue(Conversion.sent("&app_event_name=level_achieved&app_event_data=%7B%22level%22%3A+12%7D"))
        assertTrue(firebased("level_up", "level=12}"))
    }

    /** Here, where no other test enables a format. */
    @Test
    fun initLoadsOnlyTheEnabledFormats() {
        // 99 lies outside AdFormat's ids 0 to 5; the test expects it to change nothing while
        // rewarded and banner come up.
        Host.start(AdFormat.RewardedAd.getId(), AdFormat.Banner.getId(), 99)
        assertTrue(await(::isRewardedAdAvailable))
        assertFalse(isInterstitialAdAvailable() || isRewardedInterstitialAdAvailable() || isOpenAdAvailable())
        showBanner()
        showMediumRectangle(Gravity.CENTER, 0, 0, 0, 0)
        Host.idle()
        // The medium rectangle was not enabled, so its show leaves nothing visible.
        assertTrue(isBannerVisible() && !isMediumRectangleVisible())
    }

    @Test
    fun levelIsKeptByTalkingDataProfile() {
        Host.start()
        logLevel(5)
        assertEquals(5, talkingDataAgent.getLevel())
        eventBus.onLevelup(9)
        assertEquals(9, talkingDataAgent.getLevel())
    }

    @Test
    fun eachLogEventGoesToFirebaseAndTalkingData() {
        Host.start()
        logEvent("ev_map", mapOf("a" to "x", "b" to 2L))
        logEvent("ev_string", "p", "v")
        logEvent("ev_int", "p", 3)
        logEvent("ev_double", "p", 1.5)
        logEvent("ev_float", "p", 2.5f)
        // Each value type is expected to arrive as the same parameter text in both Firebase's
        // bundle and TalkingData's onEvent.
        for ((event, params) in listOf("ev_map" to "{a=x, b=2", "ev_string" to "{p=v", "ev_int" to "{p=3",
                "ev_double" to "{p=1.5", "ev_float" to "{p=2.5")) {
            assertTrue(firebased(event, "params=Bundle[$params,"))
            assertTrue(logs("TalkingData").contains("onEvent $event $params}"))
        }
    }

    @Test
    fun revenueAddsUpUntilItIsWorthAFirebaseEvent() {
        Host.start()
        eventBus.onAdImpressionRevenue("admob", "unit-1", "Banner", "1", "USD", 0.002f)
        assertTrue(adjusted("rev001", "network" to "admob", "placement" to "unit-1", "adformat" to "Banner",
            "precisionType" to "1", "currencyCode" to "USD", "revenue" to "0.002"))
        // 0.002 alone is expected to stay in the saved cache without a Firebase revenue event.
        assertEquals(0.002f, saver.getFloat("TaichiTroasCache"))
        eventBus.onAdImpressionRevenue("admob", "unit-1", "Banner", "1", "USD", 0.0015f)
        // Adding 0.0015 brings the sum to 0.0035, which as a float widened to double reads
        // 0.0035000001080334187; it is sent, and the cache goes back to 0.
        assertTrue(firebased("Total_Ads_Revenue_001", "value=0.0035000001080334187, currency=USD}"))
        assertEquals(0.0f, saver.getFloat("TaichiTroasCache"))
    }

    @Test
    fun interstitialsAreCountedAndSent() {
        Host.start()
        eventBus.onInterstitialAdStarted()
        eventBus.onInterstitialAdStarted()
        assertEquals(2, saver.getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT"))
        // Both interstitials are counted, and the count 2 reaches Google as JSON {"count": 2} and
        // Firebase as count=2.
        assertTrue(Conversion.sent("&app_event_name=interstitialad_started&app_event_data=%7B%22count%22%3A+2%7D"))
        assertTrue(firebased("interstitialad_started", "count=2}"))
    }

    @Test
    fun firstOpenIsSentUntilAnsweredAndAnAttributedOneGoesOn() {
        Host.start()
        // A body that is not JSON makes the post fail, and the first-open flag is expected to stay
        // unset so the next call tries again.
        Conversion.answer = "not json"
        eventBus.onGoogleConversionInited()
        assertTrue(await { logs("GoogleConversion").any { it.startsWith("post Occur Exception") } })
        assertFalse(saver.googleConversionFirstOpenEventSent)
        Conversion.answer = """{"attributed": true}"""
        Conversion.urls.clear()
        eventBus.onGoogleConversionInited()
        assertTrue(Conversion.sent("/cross_network?"))
        val (firstOpen, crossNetwork) = Conversion.urls
        // An attributed answer is expected to be followed by a cross_network request that ends
        // with the same query as the first_open request.
        assertTrue(firstOpen.contains("&app_event_type=first_open&") && crossNetwork.endsWith(firstOpen.substringAfter("?")))
        assertTrue(adjusted("gco001", "google_conversion" to """{"attributed": true}"""))
        assertTrue(saver.googleConversionFirstOpenEventSent)
        eventBus.onGoogleConversionInited()
        // The third call finds the flag set and does not send again, so two sends in three calls.
        assertEquals(2, logs("GoogleConversion").count { it == "GoogleConversion SendFirstOpenEvent" })
    }

    @Test
    fun anUnattributedFirstOpenIsSavedAndGoesNoFurther() {
        Host.start()
        Conversion.answer = """{"attributed": false}"""
        Conversion.urls.clear()
        eventBus.onGoogleConversionInited()
        assertTrue(await { saver.googleConversionFirstOpenEventSent })
        // The sleep gives any further request time to appear; an unattributed answer is expected
        // to stop after the single first_open URL.
        Thread.sleep(300)
        assertEquals(1, Conversion.urls.size)
        assertFalse(logs("AdjustPackage").any { it.startsWith("event gco001") })
    }

    @Test
    fun saverKeepsWhatIsWrittenOnceLoaded() {
        val first = Saver()
        first.setInt("n", 1)
        // Before init the saver drops writes and answers null for ints and false for booleans.
        assertEquals(listOf(null, false), listOf(first.getInt("n"), first.getBoolean("b")))
        first.init(RuntimeEnvironment.getApplication())
        assertTrue(await { first.hasInited() })
        // After loading, the value written before init is gone, so only writes made after init are
        // kept.
        assertEquals(0, first.getInt("n"))
        first.setInt("n", 2)
        first.setBoolean("b", true)
        val second = Saver()
        second.init(RuntimeEnvironment.getApplication())
        assertTrue(await { second.hasInited() })
        // A second saver loads what the first wrote, so the values outlive their instance.
        assertEquals(listOf(2, true), listOf(second.getInt("n"), second.getBoolean("b")))
    }

    @Test
    fun facebookStartsWithTheResourceIds() {
        Host.start()
        assertTrue(FacebookSdk.isInitialized())
        assertEquals("123456789012345", FacebookSdk.getApplicationId())
        assertEquals("0123456789abcdef0123456789abcdef", FacebookSdk.getClientToken())
    }

    @Test
    fun deferredDeepLinkReachesAdjust() {
        Host.start()
        eventBus.onDeferredAppLinkDataFetched("game://level/3")
        assertTrue(adjusted("fbd001", "fb_deeplink" to "game://level/3"))
    }
}
