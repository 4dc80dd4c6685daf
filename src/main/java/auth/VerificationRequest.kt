/*
 * Runs one out-of-app verification for a transaction and turns the outcome into an
 * OtplessResponse. A passkey request comes first. Otherwise the silent-auth URL or the link
 * decides which status call is polled, once per second, up to sixty times.
 */
package auth

import android.content.Intent
import android.net.Uri
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.network.ApiResponse
import app.network.VerifyException
import app.passkey.CredentialManagerBridge
import app.passkey.LongclawManager
import app.passkey.util.PasskeyException
import app.repository.NativeBridge
import app.truecaller.AuthEventListener
import app.util.AppContextHolder
import com.otpless.v2.android.sdk.network.model.IntentResponse
import com.otpless.v2.android.sdk.network.model.TransactionStatusResponse
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * A verification that happens outside the app: a link that another app answers (the transaction status
 * endpoint then tells the result), a silent network check at a URL (SekuraApi, then the silent-auth
 * status endpoint), or a passkey (the credential manager, then the WebAuthn verifier). toResponse runs it
 * and answers ONETAP, the server's or the provider's error, or a timeout.
 */
class VerificationRequest(
    private val bridge: NativeBridge,
    private val listener: AuthEventListener,
    private val state: String,
    private val intent: IntentResponse,
) {
    suspend fun toResponse(): OtplessResponse {
        // A passkey request wins even when the intent also carries a link or a silent-auth URL.
        intent.passkeyRequest?.let { return passkey(it) }
        val silentAuthUrl = intent.silentAuthUrl
        val status: suspend () -> ApiResponse = if (silentAuthUrl != null) {
            // The silent-auth URL is fetched only once, before polling. If that fetch fails, an
            // empty response string goes to the status endpoint.
            val reached = runCatching { bridge.sekuraApi.fetchJson(silentAuthUrl).body() }.getOrNull()
            suspend { bridge.silentAuthStatus(state, mapOf("response" to (reached ?: ""))) }
        } else {
            AppContextHolder.context?.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(intent.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            suspend { bridge.transactionStatus(state) }
        }
        // On each poll, a oneTap body ends in success after cleanup, and an error answer ends at
        // once. Anything else waits and tries again. Sixty polls at 1000 ms give about a minute
        // before the timeout.
        repeat(POLLS) {
            val answer = status()
            val oneTap = (answer as? ApiResponse.Success)?.body<TransactionStatusResponse>()?.oneTap
            if (oneTap != null) {
                // Cleanup runs before returning, so OTP listeners and the cached intent do not
                // outlive the verified transaction.
                listener.getCleanupUseCase().execute()
                return OtplessResponse(ResponseType.ONETAP, oneTap.toJson(), 200)
            }
            if (answer is ApiResponse.Error) {
                return OtplessResponse(ResponseType.VERIFY, answer.json()?.optJSONObject("response"), answer.json()?.optInt("statusCode"))
            }
            delay(POLL_INTERVAL_MILLIS)
        }
        return OtplessResponse.verifyTimeout()
    }

    private suspend fun passkey(request: String): OtplessResponse {
        val result = CredentialManagerBridge(AppContextHolder.context!!, listener).handleRequest(request)
        // A success carries the response and an optional uid, and the uid is handed on before
        // returning.
        @Suppress("UNCHECKED_CAST")
        (result.getOrNull() as Pair<OtplessResponse, String?>?)?.let { (response, uid) ->
            uid?.let(LongclawManager::onFetchUId)
            return response
        }
        // A numeric errorCode in the provider's error JSON takes precedence over the exception's
        // own code. For example, errorCode "1001" gives status 1001.
        return when (val error = result.exceptionOrNull()) {
            is PasskeyException -> OtplessResponse(ResponseType.ONETAP, error.error, error.error?.optString("errorCode")?.toIntOrNull() ?: error.code)
            is VerifyException -> OtplessResponse(ResponseType.VERIFY, error.response, error.statusCode)
            else -> OtplessResponse(ResponseType.ONETAP, JSONObject().put("errorMessage", error?.message), 500)
        }
    }

    private companion object {
        const val POLLS = 60
        const val POLL_INTERVAL_MILLIS = 1_000L
    }
}
