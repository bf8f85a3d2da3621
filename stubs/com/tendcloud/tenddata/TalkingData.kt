// Stand-in for the TalkingData game analytics SDK (com.tendcloud.tenddata), which no registry
// serves: only the members that TalkingDataAgent calls. Each call is written to the log under the
// tag "TalkingData".
package com.tendcloud.tenddata

import android.content.Context
import android.provider.Settings
import android.util.Log

private fun record(call: String) {
    Log.i("TalkingData", call)
}

object TalkingDataGA {
    private var deviceId: String? = null

    /**
     * Unlike the analytics SDK, nothing is reported to servers here: init only stores ANDROID_ID
     * for getDeviceId, which gives null until init has run.
     */
    @JvmStatic
    fun init(context: Context, appId: String, channel: String) {
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        record("init appId=$appId channel=$channel")
    }

    @JvmStatic
    fun getDeviceId(): String? = deviceId

    @JvmStatic
    fun onEvent(eventName: String, params: Map<String, Any>?) {
        record("onEvent $eventName $params")
    }
}

class TDGAProfile private constructor(val accountId: String?) {
    enum class ProfileType { ANONYMOUS }

    private var level = 0

    fun setProfileType(type: ProfileType) = record("profile $accountId type=$type")
    fun setGameServer(server: String) = record("profile $accountId gameServer=$server")
    fun getLevel(): Int = level
    fun setLevel(level: Int) {
        this.level = level
        record("profile $accountId level=$level")
    }

    companion object {
        @JvmStatic
        fun setProfile(accountId: String?) = TDGAProfile(accountId).also { record("setProfile $accountId") }
    }
}

object TDGAMission {
    @JvmStatic fun onBegin(mission: String) = record("mission begin $mission")
    @JvmStatic fun onCompleted(mission: String) = record("mission completed $mission")
    @JvmStatic fun onFailed(mission: String, cause: String) = record("mission failed $mission cause=$cause")
}
