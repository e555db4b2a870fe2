// Stand-in for Google's native ad templates: a text view that shows the native ad's headline.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeTemplateStyle {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}

class TemplateView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /** The stand-in keeps its own plain look. */
    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        text = nativeAd.headline
    }
}
