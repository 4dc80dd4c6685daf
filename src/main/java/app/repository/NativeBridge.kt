package app.repository

import android.content.Context
import app.analytics.AnalyticsTracker
import app.network.ApiClient
import app.network.ApiResponse
import com.otpless.v2.android.sdk.network.model.PostIntentRequestBody
import org.json.JSONObject
import retrofit2.Response

/** The library's way to the server: owns the ApiClient (timeouts given in ms); events go through AnalyticsTracker. */
class NativeBridge(context: Context, timeoutMillis: Long, longTimeoutMillis: Long, enableLogs: Boolean) {
    private val apiClient = ApiClient(context, timeoutMillis / 1000, longTimeoutMillis / 1000, enableLogs)
    val userAuthApi get() = apiClient.userAuthAPI
    val sekuraApi get() = apiClient.sekuraApi

    /** Submits an OTP for the transaction of [state]. */
    suspend fun fetchAuth(queryParams: Map<String, String>, state: String): ApiResponse = call { userAuthApi.submitOtp(state, queryParams) }

    /** Submits a code (redirect, passkey or sign-in app answer) for the transaction of [state]. */
    suspend fun verifyAuth(authCodes: Map<String, String>, state: String): ApiResponse =
        call { userAuthApi.submitTransactionCode(state, authCodes) }

    suspend fun postIntent(state: String, body: PostIntentRequestBody): ApiResponse = call { userAuthApi.postIntent(state, body) }

    suspend fun transactionStatus(state: String): ApiResponse = call { userAuthApi.getTransactionStatus(state) }

    suspend fun silentAuthStatus(state: String, params: Map<String, String>): ApiResponse =
        call { userAuthApi.getSilentAuthStatus(state, params) }

    fun sendAnalytics(payload: Map<String, String>) = AnalyticsTracker.track(payload)

    /** Runs a request; an HTTP error keeps the server's {statusCode, response} body, a failed call answers 500. */
    suspend fun <T> call(request: suspend () -> Response<T>): ApiResponse = try {
        val response = request()
        if (response.isSuccessful) ApiResponse.Success(response.body())
        else {
            val body = runCatching { JSONObject(response.errorBody()?.string() ?: "") }.getOrDefault(JSONObject())
            ApiResponse.Error(if (body.has("statusCode")) body else JSONObject().put("statusCode", response.code()).put("response", body))
        }
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        ApiResponse.Error(JSONObject().put("statusCode", 500).put("response", JSONObject().put("errorMessage", e.message ?: "network error")))
    }
}
