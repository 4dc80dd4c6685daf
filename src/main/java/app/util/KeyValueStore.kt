package app.util

import android.content.Context

/** Plain string values kept in the app's private preferences. */
class KeyValueStore(context: Context) {
    private val prefs = context.getSharedPreferences("longclaw_key_value_store", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
