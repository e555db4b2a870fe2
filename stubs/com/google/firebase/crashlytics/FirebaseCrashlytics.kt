// Stand-in for Firebase Crashlytics, whose servers this project cannot reach: reports go to the device log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "recorded exception", throwable)
    }

    companion object {
        /**
         * A new object each call, unlike Firebase.
         */
        fun getInstance() = FirebaseCrashlytics()
    }
}
