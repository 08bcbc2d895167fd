// Stand-in for the Google Mobile Ads SDK: no ad service is reached and no ad is shown. It holds
// only the members MainActivity and its layout call; AdView keeps the last request it was given.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null

    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}
