package com.ixtatro.data

import android.app.Application
import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.ixtatro.R
import com.ixtatro.eventBus

/**
 * Wraps the Facebook SDK. A deferred app link fetched at init is handed on to EventBus; none does
 * nothing.
 */
class FacebookAgent() {
    private val TAG = "FacebookAgent"

    fun init(context: Context) {
        FacebookSdk.setApplicationId(context.getString(R.string.FACEBOOK_APP_ID))
        FacebookSdk.setClientToken(context.getString(R.string.FACEBOOK_CLIENT_TOKEN))
        FacebookSdk.sdkInitialize(context.applicationContext)
        AppEventsLogger.activateApp(context.applicationContext as Application)

        AppLinkData.fetchDeferredAppLinkData(context) { appLinkData ->
            appLinkData?.targetUri?.let { eventBus.onDeferredAppLinkDataFetched(it.toString()) }
        }
    }
}
