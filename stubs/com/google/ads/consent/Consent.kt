// Stand-in for Google's ad consent SDK, whose servers this project cannot reach: the status is kept
// on the device, the location is answered as in the EEA or unknown, and the form loads and opens at
// once. Only the members the app calls.
package com.google.ads.consent

import android.content.Context
import android.util.Log
import java.net.URL

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    abstract fun onConsentFormLoaded()
    abstract fun onConsentFormOpened()
    abstract fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?)
    abstract fun onConsentFormError(errorDescription: String?)
}

class ConsentInformation private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    /** This stand-in cannot tell where the device is. */
    val isRequestLocationInEeaOrUnknown = true

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name)!!)
        set(value) = preferences.edit().putString("status", value.name).apply()

    /**
     * Calls back synchronously with the stored status and ignores the publisher ids, whereas the
     * real SDK first asks Google's servers.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) =
            listener.onConsentInfoUpdated(consentStatus)

    companion object {
        fun getInstance(context: Context) = ConsentInformation(context)
    }
}

class ConsentForm private constructor(private val listener: ConsentFormListener?) {
    fun load() = listener?.onConsentFormLoaded()

    /**
     * Only logs, whereas the real form displays a dialog.
     */
    fun show() {
        Log.i("ConsentForm", "consent form shown")
        listener?.onConsentFormOpened()
    }

    class Builder(context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }

        fun withPersonalizedAdsOption() = this

        fun withNonPersonalizedAdsOption() = this

        fun build() = ConsentForm(listener)
    }
}
