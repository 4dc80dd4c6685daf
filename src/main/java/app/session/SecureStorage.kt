package app.session

import android.content.Context

/** The kept session: its state and SessionInfo as JSON, in the app's private preferences. */
class SecureStorage(context: Context) {
    private val prefs = context.getSharedPreferences("longclaw_session", Context.MODE_PRIVATE)

    var state: String
        get() = prefs.getString("state", "") ?: ""
        set(value) = prefs.edit().putString("state", value).apply()

    var sessionInfo: String?
        get() = prefs.getString("sessionInfo", null)
        set(value) = prefs.edit().putString("sessionInfo", value).apply()
}
