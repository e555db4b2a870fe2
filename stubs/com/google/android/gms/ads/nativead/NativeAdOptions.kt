// Stand-in for Google Mobile Ads' native ad options; the app builds them with the defaults.
package com.google.android.gms.ads.nativead

class NativeAdOptions {
    class Builder {
        fun build() = NativeAdOptions()
    }
}
