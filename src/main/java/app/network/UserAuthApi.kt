/*
 * Declares the Retrofit calls for merchant config, state and the transaction steps: creating an
 * intent, polling status, and submitting an OTP or a code. Every path starts with "/", so Retrofit
 * resolves it against the host of the base URL and drops any path the base URL carries. Each call
 * returns the Retrofit Response, so callers check the status code themselves.
 */
package app.network

import com.otpless.v2.android.sdk.network.model.IntentResponse
import com.otpless.v2.android.sdk.network.model.MerchantConfigResponse
import com.otpless.v2.android.sdk.network.model.PostIntentRequestBody
import com.otpless.v2.android.sdk.network.model.StateApiResponse
import com.otpless.v2.android.sdk.network.model.TransactionStatusResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface UserAuthApi {

    /**
     * The "state" path segment is filled from appId here and from stageId in the calls below.
     */
    @GET(value = "/v2/lp/merchant/config/{state}")
    suspend fun getMerchantConfig(@Path("state") appId: String, @QueryMap queryParams: Map<String, String>): Response<MerchantConfigResponse>

    @GET(value = "/v2/state")
    suspend fun getState( @QueryMap queryParams: Map<String, String> ): Response<StateApiResponse>

    @POST(value = "/v3/lp/user/transaction/intent/{state}")
    suspend fun postIntent(@Path("state") stageId: String, @Body payload: PostIntentRequestBody): Response<IntentResponse>

    @GET(value = "/v3/lp/user/transaction/status/{state}")
    suspend fun getTransactionStatus(
        @Path("state") stageId: String,
    ): Response<TransactionStatusResponse>

    @GET(value = "/v3/lp/user/transaction/silent-auth-status/{state}")
    suspend fun getSilentAuthStatus(
        @Path("state") stageId: String,
        @QueryMap queryParams: Map<String, String>
    ): Response<TransactionStatusResponse>

    @POST(value = "/v3/lp/user/transaction/otp/{state}")
    suspend fun submitOtp(
        @Path("state") stageId: String,
        @Body otpSubmit: Map<String, String>
    ): Response<TransactionStatusResponse>

    @POST(value = "/v3/lp/user/transaction/code/{state}")
    suspend fun submitTransactionCode(
        @Path("state") stageId: String,
        @Body otpSubmit: Map<String, String>
    ): Response<TransactionStatusResponse>


    /**
     * ApiLogInterceptor matches these entries with contains, so a status URL ending in a state
     * segment still counts.
     */
    companion object Endpoints{

        // Endpoints whose successful responses are not logged
        val paths  = arrayOf(
            "/v3/lp/user/transaction/status",
            "/v3/lp/user/transaction/silent-auth-status"
        )
    }
}
