package com.ixtatro.ads

/**
 * Implemented by the game. UniAds tells it "shown", "closed", "failed" and "rewarded" for its
 * full-screen ads.
 */
interface IEventDispatcher {
    fun dispatchEvent(adFormatId: Int, event: String)
}
