// Stand-in for the ad service's client (com.google.android.gms.ads), which no served package
// provides in a form that fits: only the members that the app calls. There is no ad server here,
// so a banner stays empty.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val message: String)

object MobileAds {
    /**
     * The listener runs at once, whereas the real initialize calls it later.
     */
    @JvmStatic
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

/** A banner slot usable in layouts; with no ad server, loading leaves it empty (no height). */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
