/*
 * Stores session tokens as Gson JSON in secure storage and keeps refreshing them in the
 * background. saveSession writes the tokens and the state string, and getSessionInfo and
 * buildQueryParams read them back. startSessionUpdateLoop runs a single coroutine that waits three
 * minutes, sends the stored tokens to the refresh endpoint, and repeats until a call succeeds or
 * no tokens remain.
 */
package app.session

import com.google.gson.reflect.TypeToken
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import network.HttpClient
import org.json.JSONObject
import app.passkey.SdkCore
import app.util.AppContextHolder
import app.common.ErrorResponses
import app.util.Logger

internal class SessionManager {

    /**
     * Must be assigned before any method that touches storage runs, because reading an
     * uninitialized lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var secureStorage: SecureStorage

    companion object {
        private val instance by lazy {
            SessionManager().apply { AppContextHolder.context?.let { secureStorage = SecureStorage(it) } }
        }

        /** The one session store of the app, kept in the app's secure storage once the SDK has a context. */
        fun getStore(): SessionManager = instance
    }

    private val mutex = Mutex()

    private class SessionInfoType : TypeToken<SessionInfo>()

    /**
     * Empty until saveSession sets it; while it is empty, buildQueryParams uses the stored state
     * instead.
     */
    private var state = ""

    private var sessionLoopJob: Job? = null

    private val httpClient by lazy { HttpClient(20L) }

    private class SessionExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.logException(exception)
        }
    }


    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and the handler logs
     * exceptions that would otherwise go uncaught.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + SessionExceptionHandler())

    fun isSessionPersisted(): Boolean {
        return ::secureStorage.isInitialized
    }

  private fun buildQueryParams(): Map<String, Any?> {
        val params = mutableMapOf<String, Any?>()
        params["appId"] = SdkCore.getAppId()
        params["state"] = state.ifEmpty { secureStorage.state }
        return params
    }

    /**
     * Pairs are copied into a JSONObject, and with org.json a null value removes the key instead
     * of storing it.
     */
    private fun sendNativeEvent(event: String, vararg pairs: Pair<String, Any?>) {
        val data = JSONObject()
        for (pair in pairs) {
            data.put(pair.first, pair.second)
        }
        SdkCore.trackEvent(event, data)
    }

    fun saveSession(sessionInfo: SessionInfo, state: String) {
        persistSession(sessionInfo)
        this.state = state
        secureStorage.state = state
    }

    fun persistSession(sessionInfo: SessionInfo) {
        val sessionInfoJson = ErrorResponses.getGson().toJson(sessionInfo, SessionInfoType().type)
        secureStorage.sessionInfo = sessionInfoJson
    }

    /**
     * Returns null when storage holds no session JSON, and the refresh loop treats that as the
     * signal to stop.
     */
    fun getSessionInfo(): SessionInfo? {
        val sessionInfoJson = secureStorage.sessionInfo
        return ErrorResponses.getGson().fromJson(sessionInfoJson, SessionInfoType().type)
    }

    fun startSessionUpdateLoop() {
        // Only one loop runs at a time, so a second call while it is active just reports
        // already_active.
        if (sessionLoopJob?.isActive == true) {
            sendNativeEvent("native_session_update_loop", "loop_state" to "already_active")
            return
        }

        sessionLoopJob = scope.launch {
            sendNativeEvent("native_session_update_loop", "loop_state" to "waiting")
            // 3 * 60 * 1000 = 180000 ms, so the first refresh is attempted three minutes after the
            // loop starts.
            delay(3 * 60 * 1000)
            while (true) {
                // Tokens are re-read on every pass, so tokens saved in the meantime are the ones
                // sent.
                val tokens = getSessionInfo() ?: return@launch
                val url = "https://auth.example/rc5/appid/" + SdkCore.getAppId()
                val headers = mapOf(
                    "sessionToken" to tokens.sessionToken,
                    "sessionTokenJWT" to tokens.jwtToken,
                    "appId" to SdkCore.getAppId(),
                    "origin" to "https://auth.example",
                    "loginUri" to url
                )
                val params = buildQueryParams()
                val result = httpClient.refreshSession(
                    params,
                    headers
                )
                // A successful refresh ends the loop; a failure reports api_failure and waits
                // another three minutes before retrying.
                if (result.isSuccess) {
                    result.getOrNull()!!
                    break
                }
                if (result.isFailure) {
                    sendNativeEvent("native_session_update_loop", "loop_state" to "api_failure")
                }

                sendNativeEvent("native_session_update_loop", "loop_state" to "waiting")
                delay(3 * 60 * 1000)
            }
        }
    }

}
