package com.ixtatro.toolkit

import android.os.Handler
import android.os.Looper

object Utils {
    /**
     * Callable from any thread. The block runs on the main thread once its queue is idle, always
     * after the caller has returned.
     */
    fun addIdleMainHandler(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            Looper.myQueue().addIdleHandler { block(); false }
        }
    }

    fun isNullOrEmpty(str: String?): Boolean = str.isNullOrEmpty()
}
