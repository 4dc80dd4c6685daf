package app.util

import android.content.Context

/** The application context, for the helpers that have no caller to hand one in. */
object AppContextHolder {
    @Volatile
    var context: Context? = null
        private set

    fun setApplicationContext(context: Context) {
        this.context = context.applicationContext
    }
}
