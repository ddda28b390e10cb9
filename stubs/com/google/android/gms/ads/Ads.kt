// Stand-in for the ads SDK (an ad service, not served): requests, a banner view that shows a plain grey
// strip, and load errors.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * Does nothing here; the real SDK requests an ad.
     */
    fun loadAd(request: AdRequest) {}
}

class LoadAdError(val message: String)
