/*
 * Wraps Firebase Analytics so callers can log an event with a Bundle, a map or a single typed
 * parameter. Each overload builds a Bundle and passes it to the Bundle overload. That overload
 * dereferences analytics with !!, so init must run before any logging. A null event name also
 * throws there.
 */
package com.ixtatro.data

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtatro.R
import com.ixtatro.firebaseAgent

class FirebaseAgent() {
    private val TAG = "FirebaseAgent"
    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
        val projectId = context.resources.getString(R.string.project_id)
        Log.i(TAG, "Analytics init done. Firebase project_id: $projectId")
    }

    /**
     * Logs revenue as a double "value" with currency always "USD". It goes through the top-level
     * firebaseAgent, so that instance must have been initialized.
     */
    fun logAdImpressionRevenue(revenue: Float) {
        val params = Bundle()
        params.putDouble("value", revenue.toDouble())
        params.putString("currency", "USD")
        firebaseAgent.logEvent("Total_Ads_Revenue_001", params)
    }

    fun logEvent(eventName: String?, bundle: Bundle?) {
        analytics!!.logEvent(eventName!!, bundle)
    }

    /**
     * bundleOf picks each value's put method from its runtime type, so mapOf("lvl" to 3) becomes
     * putInt("lvl", 3). A value type that bundleOf cannot store throws.
     */
    fun logEvent(eventName: String?, params: Map<String, Any?>) {
        logEvent(eventName, bundleOf(*params.toList().toTypedArray()))
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: String?) {
        val params = Bundle()
        params.putString(paramName, paramValue)
        logEvent(eventName, params)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Int) {
        val params = Bundle()
        params.putInt(paramName, paramValue)
        logEvent(eventName, params)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Float) {
        val params = Bundle()
        params.putFloat(paramName, paramValue)
        logEvent(eventName, params)
    }

    fun logEvent(eventName: String?, paramName: String?, paramValue: Double) {
        val params = Bundle()
        params.putDouble(paramName, paramValue)
        logEvent(eventName, params)
    }
}
