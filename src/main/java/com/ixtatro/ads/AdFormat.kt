package com.ixtatro.ads

/**
 * The id of a format is its position here, 0 to 5.
 */
enum class AdFormat {
    Banner, InterstitialAd, RewardedAd, RewardedInterstitialAd, OpenAd, MediumRectangle;

    fun getId(): Int = ordinal
}
