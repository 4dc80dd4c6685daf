/*
 * Fetches auth results for callback query parameters and hands an OtplessResponse to a callback
 * instead of returning it. The request runs in NativeAuthService.scope, so authenticate
 * returns at once and onComplete is called later, once for each reply that arrives.
 */
package app.truecaller

import app.auth.OtplessResponse
import app.auth.ResponseType
import app.passkey.LongclawManager
import app.passkey.NativeAuthService
import app.repository.NativeBridge
import com.otpless.v2.android.sdk.network.model.TransactionStatusResponse
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.network.ApiResponse

class AuthCallbackHandler(
    private val userAuthApiRepository: NativeBridge,
    private val useCaseProvider: AuthEventListener
) {
    fun authenticate(queryParams: Map<String, String>, onComplete: (OtplessResponse) -> Unit) {
        NativeAuthService.scope.launch {
            val state = LongclawManager.state
            when (val response =
                userAuthApiRepository.fetchAuth(queryParams, state))
            {
                is ApiResponse.Error -> {
                    // Error replies still reach onComplete. The status comes from the error JSON,
                    // or is 500 with an empty response object when that JSON is null.
                    onComplete(
                        OtplessResponse.verifySuccess(
                        statusCode = response.json()?.optInt("statusCode") ?: 500,
                        response = response.json()?.optJSONObject("response") ?: JSONObject(),
                        authType = LongclawManager.authType
                    )
                    )
                }

                is ApiResponse.Success -> {
                    // No uid is passed on here. Cleanup finishes before onComplete receives the
                    // ONETAP response.
                    useCaseProvider.getCleanupUseCase().execute()
                    onComplete(
                        OtplessResponse(
                        statusCode = 200,
                        responseType = ResponseType.ONETAP,
                        response = response.body<TransactionStatusResponse>()?.oneTap?.toJson()
                    )
                    )
                }
            }
        }
    }
}
