/*
 * The use cases that NativeAuthService runs against the server through NativeBridge.
 */
package app.truecaller

import app.auth.AuthSession
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.headless.HeadlessState
import app.network.ApiResponse
import app.passkey.LongclawManager
import app.repository.NativeBridge
import auth.VerificationRequest
import autoread.OtpAutoReader
import cache.AuthCache
import com.otpless.v2.android.sdk.network.model.IntentResponse
import com.otpless.v2.android.sdk.network.model.MerchantConfigResponse
import com.otpless.v2.android.sdk.network.model.PostIntentRequestBody
import com.otpless.v2.android.sdk.network.model.StateApiResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import usecase.VerificationPayload

/** Starts a transaction for a session (the intent endpoint). */
class InitiateUseCase(private val bridge: NativeBridge, private val listener: AuthEventListener) {
    suspend fun initiate(session: AuthSession, selectedId: String?, otpLength: Int): VerificationPayload {
        val body = PostIntentRequestBody(session.toJson())
        selectedId?.let { body["selectedId"] = it }
        if (otpLength != -1) body["otpLength"] = otpLength.toString()
        return when (val answer = bridge.postIntent(LongclawManager.state, body)) {
            is ApiResponse.Error -> VerificationPayload(
                null,
                OtplessResponse(ResponseType.INITIATE, answer.json()?.optJSONObject("response"), answer.json()?.optInt("statusCode") ?: 500)
            )
            is ApiResponse.Success -> {
                val intent = answer.body<IntentResponse>() ?: IntentResponse()
                HeadlessState.requestId = intent.requestId
                AuthCache.lastIntent = intent
                val response = OtplessResponse.initiateSuccess(
                    intent.requestId ?: "", intent.channel ?: "", intent.authType ?: "", intent.deliveryChannel, intent.otpLength ?: otpLength
                )
                intent.token?.let { response.response?.put("token", it) }
                intent.asId?.let { response.response?.put("asId", it) }
                val request = if (intent.link != null || intent.silentAuthUrl != null || intent.passkeyRequest != null) {
                    VerificationRequest(bridge, listener, LongclawManager.state, intent)
                } else null
                VerificationPayload(request, response)
            }
        }
    }
}

/** The flows of responses that reach the app from outside a call, and of tracking events, that the service collects. */
class StateUseCase(private val bridge: NativeBridge) {
    private val sessionFlow = MutableSharedFlow<OtplessResponse>(extraBufferCapacity = 16)
    private val trackingFlow = MutableSharedFlow<Map<String, String>>(extraBufferCapacity = 16)

    fun getSessionFlow(): SharedFlow<OtplessResponse> = sessionFlow
    fun getTrackingFlow(): SharedFlow<Map<String, String>> = trackingFlow
}

/** The configuration endpoints' use case; its calls are made by ConfigApiUseCase. */
class ConfigUseCase(private val bridge: NativeBridge)

/** Fetches the state of this app's sign-in (the state endpoint); null when the server gives none. */
class StateApiUseCase(private val bridge: NativeBridge) {
    suspend fun fetch(params: Map<String, Any>, flag: Boolean): StateApiResponse? =
        (bridge.call { bridge.userAuthApi.getState(params.mapValues { it.value.toString() }) } as? ApiResponse.Success)
            ?.body<StateApiResponse>()?.takeIf { !it.state.isNullOrBlank() }
}

/** Fetches the merchant config for the current state; null when it can't be had. */
class ConfigApiUseCase(private val bridge: NativeBridge) {
    suspend fun fetch(params: Map<String, Any>, flag: Boolean): MerchantConfigResponse? =
        (bridge.call { bridge.userAuthApi.getMerchantConfig(LongclawManager.state, params.mapValues { it.value.toString() }) }
            as? ApiResponse.Success)?.body<MerchantConfigResponse>()
}

/** Ends what a finished verification leaves behind: OTP listeners and the transaction's cached intent. */
class CleanupUseCase {
    fun execute() {
        OtpAutoReader.stop()
        AuthCache.reset()
        HeadlessState.clear()
    }
}

/** Sends a sign-in app's answer to the server as a code, the way other codes are verified, with the uid it gives. */
class ApiService(private val listener: AuthEventListener) {
    suspend fun sendResponse(body: Map<String, String>): Pair<OtplessResponse, String?> =
        listener.getWebAuthnVerifier().verifyOneTap(body)
}
