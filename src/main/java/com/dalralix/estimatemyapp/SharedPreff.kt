/*
 * Holds the preferences handle in a process-wide object. init must run before any other call,
 * since preferences is lateinit and reads throw until it is set, and a later init points every
 * caller at the new file.
 */
package com.dalralix.estimatemyapp

import android.content.Context
import android.content.SharedPreferences

/**
 * The rating prompt's stored counts, schedule and opt-out flag, in one named SharedPreferences.
 */
object SharedPreff {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context, name: String) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    /** A key never stored answers "false". */
    fun get(key: String): String? = preferences.getString(key, "false")

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
