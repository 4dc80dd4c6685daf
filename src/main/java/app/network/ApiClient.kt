/*
 * Builds the Retrofit services that the network code uses, on top of two lazily created OkHttp
 * clients. The auth client runs three interceptors in order: one cancels an earlier in-flight call
 * to the same URL, one reports responses to analytics, and one stamps session, device and app
 * fields onto each request. GET requests get these fields as query parameters, and POST requests
 * with a body get them as JSON fields. The plain client has no interceptors and backs sekuraApi.
 * Base URLs are read from the mutable companion fields when each service is first used, so later
 * changes don't reach it.
 */
package app.network

import android.content.Context
import app.passkey.LongclawManager
import app.passkey.SdkCore
import app.util.OtpHasher
import com.google.gson.GsonBuilder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Both timeout values are passed to the OkHttp builders as seconds.
 */
class ApiClient(
    private val context: Context,
    private val connectTimeout: Long,
    private val readTimeout: Long,
    private val debug: Boolean,
) {

    /**
     * Lenient Gson also parses loosely formed JSON, such as unquoted names, in responses.
     */
    private val gson = GsonBuilder().setLenient().create()

    private val authHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(connectTimeout, TimeUnit.SECONDS)
            readTimeout(connectTimeout, TimeUnit.SECONDS)
            writeTimeout(connectTimeout, TimeUnit.SECONDS)

            // Interceptors run in the order they are added, so the cancel and log interceptors see
            // the request before the stamped fields. The cancel key is therefore the caller's own
            // URL.
            addInterceptor(CancelPreviousInterceptor())
            addInterceptor(ApiLogInterceptor())
            addInterceptor(
                Interceptor { chain ->
                    val originalRequest: Request = chain.request()
                    // The method picks the branch: GET gets query parameters, POST with a body
                    // gets its JSON rewritten, and anything else passes through unchanged.
                    val response =
                        if (originalRequest.method.equals("GET", true)) {

                            val updatedUrl: HttpUrl =
                                originalRequest.url.newBuilder()
                                    .apply {
                                        addQueryParameter("origin", "https://app.example")
                                        addQueryParameter("version", "V3")
                                        addQueryParameter("tsId", SdkCore.getSessionId())

                                        addQueryParameter("inId", SdkCore.getDeviceId())
                                        addQueryParameter("isHeadless", "true")
                                        addQueryParameter("platform", "android")
                                        addQueryParameter("isLoginPage", "false")
                                        addQueryParameter("packageName", SdkCore.getPackageName())
                                        addQueryParameter("package", SdkCore.getPackageName())
                                        // uid is added only when non-blank, and token and asId
                                        // only when non-empty. The remaining fields are added
                                        // unconditionally.
                                        val uid: String? = LongclawManager.uid
                                        if (uid != null && !uid.isBlank()) {
                                            addQueryParameter("uid", uid)
                                        }
                                        if (LongclawManager.token.isNotEmpty())
                                            addQueryParameter("token", LongclawManager.token)
                                        if (LongclawManager.asId.isNotEmpty())
                                            addQueryParameter("asId", LongclawManager.asId)
                                        addQueryParameter("appId", LongclawManager.getAppId())
                                        addQueryParameter("loginUri", LongclawManager.redirectUri)
                                        // deviceInfo and metadata are serialised with toString, so
                                        // each one travels as a single encoded query value.
                                        addQueryParameter("deviceInfo", LongclawManager.platformInfoProvider.getDeviceInfo().toString())
                                        addQueryParameter("metadata", LongclawManager.platformInfoProvider.getAppInfo().toString())
                                    }
                                    .build()
                            val updatedRequest: Request =
                                originalRequest.newBuilder().url(updatedUrl).build()
                            chain.proceed(updatedRequest)
                        } else if (originalRequest.method
                                .equals("POST", true) && originalRequest.body != null
                        ) {

                            // The whole body is read into memory as UTF-8. JSONObject throws on a
                            // body that is not a JSON object, and that exception leaves this
                            // interceptor.
                            val buffer = Buffer()
                            originalRequest.body!!.writeTo(buffer)

                            val bodyPayload: String = buffer.readString(StandardCharsets.UTF_8)

                            val jsonObjectPayload  =JSONObject(bodyPayload)
                            jsonObjectPayload.apply {
                                // put replaces keys the caller already sent, so for example a
                                // caller's "version" is overwritten with "V4".
                                put("origin", "https://app.example")
                                put("version", "V4")
                                put("tsId", SdkCore.getSessionId())
                                put("inId", SdkCore.getDeviceId())


                                put("deviceInfo", LongclawManager.platformInfoProvider.getDeviceInfo().toString())
                                put("loginUri", LongclawManager.redirectUri)
                                put("appId", LongclawManager.getAppId())
                                put("isHeadless", true)
                                put("packageName", SdkCore.getPackageName())
                                put("package", SdkCore.getPackageName())

                                // otpHash is included only when the hasher returns a value.
                                val otpHash = OtpHasher.generateHash()
                                if(otpHash!=null) put("otpHash",otpHash )

                                put("platform", "HEADLESS")
                            }

                            // The new body is always labelled as UTF-8 JSON, whatever content type
                            // the original had.
                            var newBody =
                                jsonObjectPayload.toString().toRequestBody(
                                    "application/json; charset=utf-8".toMediaType()
                                )

                            // The method stays the same and only the body is swapped, so the
                            // content length comes from the rewritten JSON.
                            val updatedRequest: Request =
                                originalRequest.newBuilder()
                                    .method(originalRequest.method, newBody)
                                    .build()
                            chain.proceed(updatedRequest)
                        } else {
                            chain.proceed(originalRequest)
                        }
                    response
                }
            )
        }
            .build()
    }

    private val plainHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(readTimeout, TimeUnit.SECONDS)
            readTimeout(readTimeout, TimeUnit.SECONDS)
            writeTimeout(readTimeout, TimeUnit.SECONDS)
        }
            .build()

    }

    /**
     * This service uses the auth client, so every call passes through the three interceptors and
     * Gson parses the replies.
     */
    val userAuthAPI: UserAuthApi by lazy {
        Retrofit.Builder()
            .baseUrl(userAuthBaseUrl)
            .client(authHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(UserAuthApi::class.java)
    }

    /**
     * With the plain client and the scalars converter, replies come back as raw strings and
     * requests carry none of the stamped fields.
     */
    val sekuraApi: SekuraApi by lazy {
        Retrofit.Builder()
            .baseUrl(sekuraBaseUrl)
            .client(plainHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(SekuraApi::class.java)
    }

    /** Where the servers are: settings that default to the addresses of the real servers. */
    companion object ApiClientCompanion{
        /**
         * EventClient reads eventsUrl as its base URL.
         */
        var userAuthBaseUrl = "https://user-auth.example/"
        var sekuraBaseUrl = "http://80.in.safr.sekuramobile.com"
        var eventsUrl = "https://events.example/events/"

    }
}
