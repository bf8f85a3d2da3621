/*
 * Prepares the Robolectric device before each start: a fixed ANDROID_ID, granted network
 * permissions, a bound measurement service, the process lifecycle, and an Adjust package handler
 * that logs its packages. It then builds a fresh activity whose content is a FrameLayout and runs
 * the plug-in's init and setAdEnable. The remaining helpers let tests wait on work that happens
 * later: idle drains the main looper, await polls a condition, and logs, firebased and adjusted
 * read what the SDKs wrote to Robolectric's log.
 */
package com.ixtatro

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.IPackageHandler
import com.adjust.sdk.SessionParameters
import com.adjust.sdk.network.IActivityPackageSender
import com.google.android.gms.measurement.AppMeasurementService
import com.ixtatro.ads.IEventDispatcher
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * What the device and the game do before and around Invoker's init, shared by the tests and
 * ExampleGame. Adjust's packages go to the log under "AdjustPackage" instead of its servers.
 */
object Host {
    fun start(vararg adFormatIds: Int, abTestingId: Int = 3, enableAdsTest: Boolean = false,
              dispatcher: IEventDispatcher = object : IEventDispatcher {
                  override fun dispatchEvent(adFormatId: Int, event: String) {}
              }): ActivityController<Activity> {
        // The previous test's activity is taken through its lifecycle to destroy before a new one
        // starts.
        game?.pause()?.stop()?.destroy()
        // Firebase Analytics logs under "FA", and firebased reads those lines, so the tag is made
        // fully loggable.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        val app = RuntimeEnvironment.getApplication()
        // setTestEnable hashes this ANDROID_ID, and the TalkingData profile is expected to show
        // it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1d3c0ffee2b4e7")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK)
        // Binding requests for the measurement service are answered with a real
        // AppMeasurementService built in-process.
        val service = Robolectric.buildService(AppMeasurementService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMeasurementService::class.java),
            service.onBind(Intent("com.google.android.gms.measurement.START")))
        // The lifecycle provider is set up so that ProcessLifecycleOwner follows the app's start
        // and stop, which the Adjust pause test needs.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        AdjustFactory.setPackageHandler(adjustPackages)

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val content = FrameLayout(controller.get())
        controller.get().setContentView(content)
        // Idling lays out the content frame before init reads its width.
        idle()
        init(controller.get(), content, 0, 1.0f, dispatcher, abTestingId, enableAdsTest)
        setAdEnable(*adFormatIds)
        idle()
        // The result is ignored; start waits up to 20 s for the saver to load, so later reads see
        // stored values.
        await { saver.hasInited() }
        game = controller
        return controller
    }

    /**
     * Kept so the next start can shut this activity down.
     */
    private var game: ActivityController<Activity>? = null

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until check holds, for up to 20 s. */
    fun await(check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        // Each round drains the main looper, then sleeps 50 ms so background threads can post
        // their results.
        while (!check() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
        // The condition is checked once more, so a success in the last round still counts.
        return check()
    }

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * The event name must appear in Firebase's logging line, and params is matched as a substring
     * of that same line.
     */
    fun firebased(event: String, params: String) =
        await { logs("FA").any { it.contains("Logging event: origin=app,name=$event,") && it.contains(params) } }

    /** Waits for an Adjust event with that token and those callback parameters. */
    fun adjusted(token: String, vararg params: Pair<String, String>) = await {
        // Lines read "kind token json"; the text after the token is parsed as JSON, and every pair
        // must equal that key's optString value.
        logs("AdjustPackage").any { it.startsWith("event $token ") &&
            JSONObject(it.substringAfter("$token ")).let { json -> params.all { (k, v) -> json.optString(k) == v } } }
    }

    private val adjustPackages = object : IPackageHandler {
        override fun init(handler: IActivityHandler?, context: Context?, startsSending: Boolean,
                          sender: IActivityPackageSender?) {}
        override fun addPackage(p: ActivityPackage) {
            // Each package is logged as its kind, event token and callback parameters, which is
            // the line adjusted parses.
            Log.i("AdjustPackage", "${p.activityKind} ${p.parameters["event_token"]} ${p.parameters["callback_params"]}")
        }
        override fun sendFirstPackage() {}
        // Pause and resume are logged so a test can follow the app going to the background and
        // coming back.
        override fun pauseSending() { Log.i("AdjustPackage", "pauseSending") }
        override fun resumeSending() { Log.i("AdjustPackage", "resumeSending") }
        override fun updatePackages(parameters: SessionParameters?) {}
        override fun flush() {}
        override fun teardown() {}
    }
}
