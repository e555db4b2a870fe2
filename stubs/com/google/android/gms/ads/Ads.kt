// Stand-in for Google Mobile Ads, whose ad servers this project cannot reach: initialisation
// completes at once and a load hands over a native ad of its own, with only the members the app
// calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class InitializationStatus

object MobileAds {
    /**
     * Calls back synchronously, while the real initialize reports completion later.
     */
    fun initialize(context: Context, listener: (InitializationStatus) -> Unit) =
            listener(InitializationStatus())
}

open class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val networkExtras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) =
                apply { networkExtras[adapterClass] = extras }

        fun build() = AdRequest(networkExtras)
    }
}

class AdLoader private constructor(private val builder: Builder) {

    /** Logs the request; a blank ad unit fails with code 1 (invalid request), else an ad arrives. */
    fun loadAd(request: AdRequest) {
        Log.i("AdLoader", "loadAd ${builder.adUnitId} extras ${request.networkExtras.values}")
        if (builder.adUnitId.isBlank()) {
            builder.adListener?.onAdFailedToLoad(1)
        } else {
            // Delivered inside loadAd, not later after a network response as with the real loader.
            builder.onNativeAd?.invoke(UnifiedNativeAd("Test ad"))
        }
    }

    class Builder(context: Context, val adUnitId: String) {
        var onNativeAd: ((UnifiedNativeAd) -> Unit)? = null
        var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit) = apply { onNativeAd = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        /**
         * Ignores the options, which the real builder applies.
         */
        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(this)
    }
}
