/*
 * Loading happens on an IO coroutine, so until it finishes every getter returns null or its
 * default and every setter is skipped; hasInited reports when loading is done. The typed accessors
 * and the first-open flag all write with apply.
 */
package com.ixtatro

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Wraps the private "ixtatro" SharedPreferences file.
 */
class Saver {
    val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    var sharedPref: SharedPreferences? = null
    fun hasInited(): Boolean { return sharedPref != null }
    fun init(context: Context) {
        scope.launch {
            // init returns before this assignment runs.
            sharedPref = context.getSharedPreferences("ixtatro", Context.MODE_PRIVATE)
        }
    }
    fun getBoolean(key: String): Boolean = sharedPref?.getBoolean(key, false) ?: false
    fun setBoolean(key: String, value: Boolean) { sharedPref?.edit()?.putBoolean(key, value)?.apply() }
    fun getString(key: String): String? = sharedPref?.getString(key, null)
    fun setString(key: String, value: String) { sharedPref?.edit()?.putString(key, value)?.apply() }
    /**
     * Null means not loaded yet, while a loaded file without the key gives 0, which lets EventBus
     * tell the two cases apart.
     */
    fun getInt(key: String): Int? = sharedPref?.getInt(key, 0)
    fun setInt(key: String, value: Int) { sharedPref?.edit()?.putInt(key, value)?.apply() }
    fun getFloat(key: String): Float? = sharedPref?.getFloat(key, 0.0f)
    fun setFloat(key: String, value: Float) { sharedPref?.edit()?.putFloat(key, value)?.apply() }


    // google conversion
    var googleConversionFirstOpenEventSent: Boolean
        get() = getBoolean("GOOGLE_CONVERSION_FIRST_OPEN_EVENT_SENT")
        set(value) = setBoolean("GOOGLE_CONVERSION_FIRST_OPEN_EVENT_SENT", value)



}
