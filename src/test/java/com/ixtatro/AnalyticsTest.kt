package com.ixtatro

import android.os.Looper
import com.facebook.FacebookSdk
import com.ixtatro.Host.await
import com.ixtatro.Host.logs
import com.ixtatro.ads.IEventDispatcher
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    val urls = CopyOnWriteArrayList<String>()
    @Volatile var answer = """{"attributed": true}"""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host != "www.googleadservices.com") throw IOException("offline")
                    urls += url.toString()
                    return URL("http", server.address.hostString, server.address.port, url.file).openConnection()
                }
            }
        }
    }

    fun sent(query: String) = await { urls.any { it.contains(query) } }
}

/** ProcessLifecycleOwner follows only the JVM's first Application, so the lifecycle test runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val dispatcher = object : IEventDispatcher {
        override fun dispatchEvent(adFormatId: Int, event: String) {}
    }

    private fun adjusted(token: String, vararg params: Pair<String, String>) = await {
        logs("AdjustPackage").any { it.startsWith("event $token ") &&
            JSONObject(it.substringAfter("$token ")).let { json -> params.all { (k, v) -> json.optString(k) == v } } }
    }
    private fun firebased(event: String) = await { logs("FA").any { it.contains("Logging event: origin=app,name=$event,") } }

    @Test
    fun initStartsTheAgentsWithTheAbGroup() {
        Conversion.urls.clear()
        Host.start(dispatcher, abTestingId = 7)
        assertEquals(7, abGroupId)
        assertTrue(logs("TalkingData").containsAll(listOf(
            "init appId=0123456789ABCDEF0123456789ABCDEF channel=default", "profile 5a1d3c0ffee2b4e7 gameServer=7")))
        assertTrue(logs("FirebaseAgent").contains("Analytics init done. Firebase project_id: ixtatro-placeholder"))
        assertTrue(await { saver.hasInited() })
        eventBus.onAdImpression("admob", "unit-1", "Banner")
        assertTrue(adjusted("imp001", "placement" to "unit-1", "adformat" to "Banner", "abtesting" to "7", "network" to "admob"))
        googleConversion.sendCustomEvent("probe")
        assertTrue(Conversion.sent("?dev_token=DEV-TOKEN-PLACEHOLDER&link_id=0123456789ABCDEF0123456789ABCDEF&app_event_type=custom"))
    }

    @Test
    fun adjustFollowsTheAppInAndOut() {
        val game = Host.start(dispatcher)
        game.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(await { logs("AdjustPackage").lastOrNull() == "pauseSending" })
        game.start().resume()
        assertTrue(await { logs("AdjustPackage").lastOrNull() == "resumeSending" })
    }

    @Test
    fun missionsReachTalkingDataAndACompletedOneIsALevel() {
        Host.start(dispatcher)
        logMissionBegin("12")
        logMissionCompleted("12")
        logMissionFailed("13", "timeout")
        eventBus.onMissionBegin("14")
        eventBus.onMissionCompleted("14")
        eventBus.onMissionFailed("14", "quit")
        assertEquals(listOf("mission begin 12", "mission completed 12", "mission failed 13 cause=timeout",
            "mission begin 14", "mission completed 14", "mission failed 14 cause=quit"),
            logs("TalkingData").filter { it.startsWith("mission") })
        assertTrue(Conversion.sent("&app_event_name=level_achieved&app_event_data={\"level\": 12}"))
        assertTrue(firebased("level_up"))
        assertTrue(logs("FA").any { it.contains("name=level_up,") && it.contains("level=12}") })
    }

    @Test
    fun levelIsKeptByTalkingDataProfile() {
        Host.start(dispatcher)
        logLevel(5)
        assertEquals(5, talkingDataAgent.getLevel())
        eventBus.onLevelup(9)
        assertEquals(9, talkingDataAgent.getLevel())
    }

    @Test
    fun eachLogEventGoesToFirebaseAndTalkingData() {
        Host.start(dispatcher)
        logEvent("ev_map", mapOf("a" to "x", "b" to 2L))
        logEvent("ev_string", "p", "v")
        logEvent("ev_int", "p", 3)
        logEvent("ev_double", "p", 1.5)
        logEvent("ev_float", "p", 2.5f)
        for ((event, params) in listOf("ev_map" to "{a=x, b=2", "ev_string" to "{p=v", "ev_int" to "{p=3",
                "ev_double" to "{p=1.5", "ev_float" to "{p=2.5")) {
            assertTrue(firebased(event) && logs("FA").any { it.contains("name=$event,params=Bundle[$params,") })
            assertTrue(logs("TalkingData").contains("onEvent $event $params}"))
        }
    }

    @Test
    fun revenueAddsUpUntilItIsWorthAFirebaseEvent() {
        Host.start(dispatcher)
        assertTrue(await { saver.hasInited() })
        eventBus.onAdImpressionRevenue("admob", "unit-1", "Banner", "1", "USD", 0.002f)
        assertTrue(adjusted("rev001", "network" to "admob", "placement" to "unit-1", "adformat" to "Banner",
            "precisionType" to "1", "currencyCode" to "USD", "revenue" to "0.002"))
        assertEquals(0.002f, saver.getFloat("TaichiTroasCache"))
        eventBus.onAdImpressionRevenue("admob", "unit-1", "Banner", "1", "USD", 0.0015f)
        assertTrue(firebased("Total_Ads_Revenue_001"))
        assertTrue(logs("FA").any { it.contains("name=Total_Ads_Revenue_001,") && it.contains("currency=USD") && it.contains("value=0.00350000") })
        assertEquals(0.0f, saver.getFloat("TaichiTroasCache"))
    }

    @Test
    fun interstitialsAreCountedAndSent() {
        Host.start(dispatcher)
        assertTrue(await { saver.hasInited() })
        eventBus.onInterstitialAdStarted()
        eventBus.onInterstitialAdStarted()
        assertEquals(2, saver.getInt("TAICHI_TROAS_INTERSTITIAL_AD_COUNT"))
        assertTrue(Conversion.sent("&app_event_name=interstitialad_started&app_event_data={\"count\": 2}"))
        assertTrue(firebased("interstitialad_started") && logs("FA").any { it.contains("count=2}") })
    }

    @Test
    fun firstOpenIsSentUntilAnsweredAndAnAttributedOneGoesOn() {
        Host.start(dispatcher)
        assertTrue(await { saver.hasInited() })
        Conversion.answer = "not json"
        eventBus.onGoogleConversionInited()
        assertTrue(await { logs("GoogleConversion").any { it.startsWith("post Occur Exception") } })
        assertFalse(saver.googleCovnersionFirstOpenEventSent)
        Conversion.answer = """{"attributed": true}"""
        Conversion.urls.clear()
        eventBus.onGoogleConversionInited()
        assertTrue(Conversion.sent("/cross_network?"))
        val (firstOpen, crossNetwork) = Conversion.urls
        assertEquals(firstOpen.substringAfter("?"), crossNetwork.substringAfter("?"))
        assertTrue(firstOpen.contains("&app_event_type=first_open&"))
        assertTrue(adjusted("gco001", "google_conversion" to """{"attributed": true}"""))
        assertTrue(saver.googleCovnersionFirstOpenEventSent)
        eventBus.onGoogleConversionInited()
        assertEquals(2, logs("GoogleConversion").count { it == "GoogleConversion SendFirstOpenEvent" })
    }

    @Test
    fun anUnattributedFirstOpenIsSavedAndGoesNoFurther() {
        Host.start(dispatcher)
        assertTrue(await { saver.hasInited() })
        Conversion.answer = """{"attributed": false}"""
        Conversion.urls.clear()
        eventBus.onGoogleConversionInited()
        assertTrue(await { saver.googleCovnersionFirstOpenEventSent })
        Thread.sleep(300)
        assertEquals(1, Conversion.urls.size)
        assertFalse(logs("AdjustPackage").any { it.startsWith("event gco001") })
    }

    @Test
    fun saverKeepsWhatIsWrittenOnceLoaded() {
        val context = RuntimeEnvironment.getApplication()
        val first = Saver()
        first.setInt("n", 1)
        assertNull(first.getInt("n"))
        assertNull(first.getFloat("f"))
        assertNull(first.getString("s"))
        assertFalse(first.getBoolean("b"))
        first.init(context)
        assertTrue(await { first.hasInited() })
        assertEquals(0, first.getInt("n"))
        first.setInt("n", 2)
        first.setFloat("f", 0.5f)
        first.setString("s", "x")
        first.setBoolean("b", true)
        val second = Saver()
        second.init(context)
        assertTrue(await { second.hasInited() })
        assertEquals(listOf(2, 0.5f, "x", true), listOf(second.getInt("n"), second.getFloat("f"), second.getString("s"), second.getBoolean("b")))
    }

    @Test
    fun facebookStartsWithTheResourceIds() {
        Host.start(dispatcher)
        assertTrue(FacebookSdk.isInitialized())
        assertEquals("123456789012345", FacebookSdk.getApplicationId())
        assertEquals("0123456789abcdef0123456789abcdef", FacebookSdk.getClientToken())
    }

    @Test
    fun deferredDeepLinkReachesAdjust() {
        Host.start(dispatcher)
        eventBus.onDeferredAppLinkDataFetched("game://level/3")
        assertTrue(adjusted("fbd001", "fb_deeplink" to "game://level/3"))
    }
}
