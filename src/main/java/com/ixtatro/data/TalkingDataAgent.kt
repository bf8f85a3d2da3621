/*
 * Wraps the TalkingData game analytics SDK. init starts the SDK and creates an anonymous profile
 * keyed by the SDK's device ID, tagging it with the A/B group as its game server value. The other
 * methods forward level, mission and event calls to the SDK.
 */
package com.ixtatro.data

import android.content.Context
import com.tendcloud.tenddata.TDGAMission
import com.tendcloud.tenddata.TDGAProfile
import com.tendcloud.tenddata.TalkingDataGA
import com.ixtatro.R
import com.ixtatro.abGroupId

class TalkingDataAgent {

    /**
     * Null until init runs; getLevel and setLevel throw NullPointerException if called before
     * that.
     */
    private var profile: TDGAProfile? = null
    private val TAG = "TalkingDataAgent"

    fun init(context: Context) {
        val appId = context.getString(R.string.TALKINGDATA_APPID)
        val channel = context.getString(R.string.TALKINGDATA_CHANNEL)
        // The A/B group is stored in the profile's game server slot as text.
        val abGroup = abGroupId.toString()

        TalkingDataGA.init(context, appId, channel);
        profile = TDGAProfile.setProfile(TalkingDataGA.getDeviceId())
        profile!!.setProfileType(TDGAProfile.ProfileType.ANONYMOUS);
        profile!!.setGameServer(abGroup)
    }

    fun getLevel(): Int {
        return profile?.getLevel()!!
    }

    fun setLevel(value: Int) {
        profile!!.setLevel(value)
    }

    fun onMissionBegin(mission: String) {
        TDGAMission.onBegin(mission);
    }

    fun onMissionCompleted(mission: String) {
        TDGAMission.onCompleted(mission);
    }

    fun onMissionFailed(mission: String, cause: String) {
        TDGAMission.onFailed(mission, cause);
    }

    fun logEvent(eventName: String, params: Map<String, Any>?) {
        TalkingDataGA.onEvent(eventName, params);
    }

    /**
     * Each single-parameter overload wraps one name/value pair in a map and passes it to the map
     * overload.
     */
    fun logEvent(eventName: String, paramName: String, paramValue: String) {
        logEvent (eventName, hashMapOf(paramName to paramValue))
    }

    fun logEvent(eventName: String, paramName: String, paramValue: Int) {
        logEvent (eventName, hashMapOf(paramName to paramValue))
    }

    fun logEvent(eventName: String, paramName: String, paramValue: Float) {
        logEvent (eventName, hashMapOf(paramName to paramValue))
    }

    fun logEvent(eventName: String, paramName: String, paramValue: Double) {
        logEvent (eventName, hashMapOf(paramName to paramValue))
    }
}
