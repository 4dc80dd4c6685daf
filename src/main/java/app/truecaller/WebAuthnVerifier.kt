/*
 * Sends authentication data to the server through NativeBridge.verifyAuth, always with the current
 * state from LongclawManager, and turns the ApiResponse into an OtplessResponse paired with the
 * user's uid. Both methods run the cleanup use case only after a successful reply. verifyOneTap
 * reports a server error as a response value, while verifyWebauthnData returns it as a failed
 * Result.
 */
package app.truecaller

import app.auth.OtplessResponse
import app.auth.ResponseType
import app.passkey.LongclawManager
import app.repository.NativeBridge
import com.otpless.v2.android.sdk.network.model.TransactionStatusResponse
import org.json.JSONObject
import app.network.ApiResponse
import app.network.VerifyException

class WebAuthnVerifier(
    private val userAuthApiRepository: NativeBridge,
    private val useCaseProvider: AuthEventListener
) {

    /**
     * Takes ready-made auth codes. The returned uid is null on error, and also on success when the
     * body has no authDetail.user.
     */
    suspend fun verifyOneTap(authCodes: Map<String, String>): Pair<OtplessResponse, String?> {
        val state = LongclawManager.state

        val response = userAuthApiRepository.verifyAuth(authCodes, state)

        return when (response) {
            is ApiResponse.Error -> {
                // An error reply yields a response rather than a throw. If the error JSON is null,
                // the status is 500 and the response object is empty. If the JSON exists but lacks
                // statusCode, optInt yields 0.
                Pair(
                    OtplessResponse.verifySuccess(
                        statusCode = response.json()?.optInt("statusCode") ?: 500,
                        response = response.json()?.optJSONObject("response") ?: JSONObject(),
                        authType = LongclawManager.authType
                    ),
                    null
                )
            }
            is ApiResponse.Success -> {
                // Cleanup runs before the body is read, so it happens even when oneTap or the uid
                // turn out null.
                useCaseProvider.getCleanupUseCase().execute()
                Pair(
                    OtplessResponse(
                        responseType = ResponseType.ONETAP,
                        response = response.body<TransactionStatusResponse>()?.oneTap?.toJson(),
                        statusCode = 200
                    ),
                    response.body<TransactionStatusResponse>()?.authDetail?.user?.uid
                )
            }
        }
    }
    suspend fun verifyWebauthnData(webauthnData: String): Result<Pair<OtplessResponse, String?>> {
        val authCodes = HashMap<String, String>()
        authCodes["hasWhatsapp"] = LongclawManager.platformInfoProvider.getAppInfo().getString("hasWhatsapp")
        authCodes["webauthnData"] = webauthnData
        // Every request from this method carries these three keys, with the channel fixed to
        // DEVICE.
        authCodes["channel"] = "DEVICE"
        val state = LongclawManager.state
        return when (val response = userAuthApiRepository.verifyAuth(authCodes, state)) {
            is ApiResponse.Error -> {
                // The status and response fallbacks match verifyOneTap, but here callers must
                // unwrap the Result instead of reading a status code.
                Result.failure(
                    VerifyException(
                        "error: failed to verify webauthn data with server",
                        response.json()?.optInt("statusCode") ?: 500,
                        response.json()?.optJSONObject("response") ?: JSONObject()
                    )
                )
            }

            is ApiResponse.Success -> {
                useCaseProvider.getCleanupUseCase().execute()
                Result.success(
                    Pair(
                        OtplessResponse(
                            responseType = ResponseType.ONETAP,
                            response = response.body<TransactionStatusResponse>()?.oneTap?.toJson(),
                            statusCode = 200
                        ),
                        response.body<TransactionStatusResponse>()?.authDetail?.user?.uid
                    )
                )
            }
        }
    }


}
