package auth

import android.content.Intent
import android.net.Uri
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.network.ApiResponse
import app.repository.NativeBridge
import app.truecaller.AuthEventListener
import app.util.AppContextHolder
import com.otpless.v2.android.sdk.network.model.IntentResponse
import com.otpless.v2.android.sdk.network.model.TransactionStatusResponse
import kotlinx.coroutines.delay

/**
 * A verification that happens outside the app: a link that another app answers (the transaction status
 * endpoint then tells the result), or a silent network check at a URL (SekuraApi, then the silent-auth
 * status endpoint). toResponse runs it and answers ONETAP, or the initiate response when it doesn't finish.
 */
class VerificationRequest(
    private val bridge: NativeBridge,
    private val listener: AuthEventListener,
    private val state: String,
    private val intent: IntentResponse,
    private val initiated: OtplessResponse,
) {
    suspend fun toResponse(): OtplessResponse {
        val silentAuthUrl = intent.silentAuthUrl
        val status: suspend () -> ApiResponse = if (silentAuthUrl != null) {
            val reached = runCatching { bridge.sekuraApi.fetchJson(silentAuthUrl).body() }.getOrNull()
            suspend { bridge.silentAuthStatus(state, mapOf("response" to (reached ?: ""))) }
        } else {
            AppContextHolder.context?.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(intent.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            suspend { bridge.transactionStatus(state) }
        }
        repeat(POLLS) {
            val answer = status()
            val oneTap = (answer as? ApiResponse.Success)?.body<TransactionStatusResponse>()?.oneTap
            if (oneTap != null) {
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

    private companion object {
        const val POLLS = 60
        const val POLL_INTERVAL_MILLIS = 1_000L
    }
}
