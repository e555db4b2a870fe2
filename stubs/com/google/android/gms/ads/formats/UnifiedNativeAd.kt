// Stand-in for Google Mobile Ads' native ad: the headline that the ad template shows.
package com.google.android.gms.ads.formats

class UnifiedNativeAd(val headline: String)
