// Stand-in for Firebase Analytics, whose servers this project cannot reach: events go to the device log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        /**
         * Not a singleton, unlike the real getInstance.
         */
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
