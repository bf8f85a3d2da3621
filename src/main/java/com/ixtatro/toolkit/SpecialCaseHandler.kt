package com.ixtatro.toolkit

import android.util.Log
import android.webkit.CookieManager

object SpecialCaseHandler {
    private val TAG = "SpecialCaseHandler"

    /**
     * Loads the WebView provider now, so the ad SDK's first WebView doesn't stall the game. A
     * device without a WebView is only logged.
     */
    fun preloadWebView() {
        try {
            CookieManager.getInstance()
        } catch (e: Exception) {
            Log.w(TAG, "preloadWebView failed: $e")
        }
    }
}
