/*
 * Stand-in for the ad SDK (com.google.android.gms.ads), which no registry here serves: only the
 * members the app calls. There is no ad server, so the banner stays an empty view and the
 * interstitial never finishes loading (isLoaded stays false, show() shows nothing).
 */
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is always 0 here, whereas the SDK computes a nonzero banner height for the width.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 0)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
