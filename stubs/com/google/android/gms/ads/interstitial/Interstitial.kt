// Stand-in for the ads SDK's interstitial (an ad service, not served): it loads at once and shows a
// dialog with the word "Ad".
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() {
    fun show(activity: Activity) {
        Dialog(activity).apply { setContentView(TextView(activity).apply { text = "Ad" }) }.show()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Succeeds at once here; the real SDK loads asynchronously and may fail.
            callback.onAdLoaded(InterstitialAd())
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
