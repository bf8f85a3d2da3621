/*
 * Reports app conversion events to the Google ad services endpoint as HTTPS POST requests. init
 * reads the tokens and device details at once, then looks up the advertising ID on an IO coroutine
 * and signals eventBus when it has them. Events should follow that signal, since each send builds
 * its query string from the stored fields and posts it with an empty body, reading the
 * "attributed" flag from the JSON reply. A first-open send that succeeds triggers a second post of
 * the same query string to the cross_network path.
 */
package com.ixtatro.data

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.ixtatro.R
import com.ixtatro.eventBus
import com.ixtatro.toolkit.Utils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class GoogleConversion {
    val TAG = "GoogleConversion"

    private val HOST = "www.googleadservices.com"
    private val CONVERSION_URL = "/pagead/conversion/app/1.0"
    private val CONVERSION_VERSION = "1.0"
    private val CROSSNETWORK_URL = "$CONVERSION_URL/cross_network"
    private val HTTP_METHOD = "POST"

    /**
     * These fields are set by init and stay null until then; StringBuilder.append writes a null
     * one as the text "null".
     */
    private var devToken: String? = null
    private var linkId: String? = null
    private var advertisingId: String? = null
    private val idType = "advertisingid"
    private var lat: Int = 0
    private var appVersion: String? = null
    private var osVersion: String? = null
    private var sdkVersion: String? = null
    private var userAgent: String? = null
    private var firstOpenQueryStr: String? = null

    /**
     * Runs every network call and the advertising ID lookup on the IO dispatcher, so none of them
     * block the caller's thread.
     */
    val scope = CoroutineScope(Job() + Dispatchers.IO)

    fun init(context: Context) {

        devToken = context.getString(R.string.DEV_TOKEN)
        linkId = context.getString(R.string.LINK_ID)
        appVersion = getAppVersion(context)
        osVersion = getOSVersion()
        // sdk_version reuses the OS release string.
        sdkVersion = osVersion
        userAgent = getUserAgent(context)

        // The advertising ID lookup blocks, so it runs on the IO scope. lat and advertisingId are
        // set only when it finishes, and eventBus is told only on success.
        scope.launch {
            try {
                var adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                // lat = 1 when the user has limited ad tracking
                lat = if (adInfo.isLimitAdTrackingEnabled) 1 else 0
                advertisingId = adInfo.id.toString()

                eventBus.onGoogleConversionInited()
            } catch (e: Exception) {
                Log.e(TAG, "init Occur Exception: ${e.stackTraceToString()}")
            }
        }
    }

    fun sendFirstOpenEvent() {
        Log.i(TAG, "GoogleConversion SendFirstOpenEvent")
        // Kept in a field so sendCrossnetwork posts identical parameters, including the same
        // timestamp.
        firstOpenQueryStr = generateQueryStr("first_open")
        // The eventBus callback fires only when post parsed a reply; on a network or JSON error
        // nothing is reported.
        sendEvent(firstOpenQueryStr!!) { success, str ->
            if (success) {
                sendCrossnetwork()
            }

            eventBus.onGoogleConversionFirstOpenEventSent(success, str)
        }

    }

    fun sendCustomEvent(appEventName: String, appEventData: String? = null) {
        val queryStr = generateQueryStr("custom", appEventName, appEventData)
        // No callback is passed, so the outcome of a custom event is only logged by post.
        sendEvent(queryStr)
    }

    private fun sendEvent(queryStr: String, onRespond: ((Boolean, String) -> Unit)? = null) {

        scope.launch {
            val url = "https://$HOST$CONVERSION_URL?$queryStr"
            post(url, onRespond)
            Log.i(TAG, "GoogleConversion send $url")
        }
    }

    private fun sendCrossnetwork() {
        scope.launch {
            // Reuses the stored first-open string rather than building a new one.
            val url = "https://$HOST$CROSSNETWORK_URL?$firstOpenQueryStr"
            post(url) { success, res ->
                Log.i(TAG, "Crossnetwork success: $success ${res}")
            }
        }
    }

    suspend fun post(url: String, onRespond: ((Boolean, String) -> Unit)? = null) {

        var connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // empty body; doOutput switches the request to POST
            connection.doOutput = true
            // Zero-length fixed streaming sends Content-Length 0 without buffering a body.
            connection.setFixedLengthStreamingMode(0)

            // Reading inputStream sends the request. An HTTP error status throws IOException here,
            // which the catch below handles.
            var respond = connection.inputStream.bufferedReader().use { it.readText() }
            Log.i(TAG, "post respond: $respond")
            val obj = JSONObject(respond)
            // getBoolean throws if "attributed" is missing, so such a reply is handled like a
            // failure and onRespond is not called.
            val success = obj.getBoolean("attributed")

            onRespond?.invoke(success, respond)
        } catch (e: Exception) {
            Log.e(TAG, "post Occur Exception" + e.stackTraceToString())
        } finally {
            // Runs on success and failure alike, so the connection is released whether or not the
            // reply parsed.
            connection.disconnect()
        }
    }

    /**
     * The event name and data are URL-encoded; the other values are appended as given.
     */
    fun generateQueryStr(
        appEventType: String,
        appEventName: String? = null,
        appEventData: String? = null
    ): String {
        var queryStr = StringBuilder()

        queryStr.append("dev_token=").append(devToken)
        queryStr.append("&link_id=").append(linkId)
        queryStr.append("&app_event_type=").append(appEventType)
        queryStr.append("&rdid=").append(advertisingId)
        queryStr.append("&id_type=").append(idType)
        queryStr.append("&lat=").append(lat)
        queryStr.append("&app_version=").append(appVersion)
        queryStr.append("&os_version=").append(osVersion)
        queryStr.append("&sdk_version=").append(sdkVersion)
        // Unix time in whole seconds: for example, 1234567 ms becomes 1234.
        queryStr.append("&timestamp=").append((System.currentTimeMillis() / 1000))

        // Name and data are added only when non-empty, so first_open queries carry neither.
        if (!Utils.isNullOrEmpty(appEventName)) {
            queryStr.append("&app_event_name=").append(URLEncoder.encode(appEventName, "UTF-8"))
        }

        if (!Utils.isNullOrEmpty(appEventData)) {
            queryStr.append("&app_event_data=").append(URLEncoder.encode(appEventData, "UTF-8"))
        }

        return queryStr.toString()
    }

    /**
     * Produces a string such as "<package>/1.0.0 (Android 13; en_US; <model>; Build/<id>)". The
     * version field is fixed rather than read from the package.
     */
    fun getUserAgent(context: Context): String? {
        return String.format(
            "%s/%s (%s; %s; %s; %s)",
            context.getPackageName(),
            "1.0.0",
            "Android " + android.os.Build.VERSION.RELEASE,
            Locale.getDefault(),
            android.os.Build.MODEL,
            "Build/" + android.os.Build.ID
        )
    }

    /**
     * Returns "" when the package is not found. versionName itself may still be null.
     */
    fun getAppVersion(context: Context): String? {
        var version: String?
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            version = ""
        }
        return version
    }

    fun getOSVersion(): String? {
        return android.os.Build.VERSION.RELEASE
    }
}
