package cache

import com.otpless.v2.android.sdk.network.model.IntentResponse

/** The server's answer to the last transaction intent. */
object AuthCache {
    @Volatile
    var lastIntent: IntentResponse? = null

    fun reset() {
        lastIntent = null
    }
}
