package com.ixtatro.ads

import android.content.Context
import com.google.android.gms.ads.AdSize

/**
 * adaptiveType 0 is an anchored adaptive banner, 1 an inline adaptive one; null is the 300x250
 * medium rectangle.
 */
class BannerStyle private constructor(private val adaptiveType: Int?, private val ratio: Float) {

    /**
     * An adaptive banner is ratio times the main content's width.
     */
    fun toAdSize(context: Context, contentWidthDp: Float): AdSize {
        val width = (contentWidthDp * ratio).toInt()
        return when (adaptiveType) {
            null -> AdSize.MEDIUM_RECTANGLE
            0 -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
            else -> AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width)
        }
    }

    companion object {
        fun newAdaptive(adaptiveType: Int, ratio: Float) = BannerStyle(adaptiveType, ratio)
        fun newMediumRectangle() = BannerStyle(null, 1.0f)
    }
}
