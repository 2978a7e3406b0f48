package com.velnovan.gentop.helper

import android.content.Context

/**
 * All keys live in one private preferences file; getString gives null and getBoolean false for a
 * key that was never stored.
 */
class SharedPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("gentop", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun clear() = prefs.edit().clear().apply()
}
