package app.network

import android.content.Context
import app.passkey.LongclawManager
import app.passkey.SdkCore
import app.utils.OtpHasher
import com.google.gson.GsonBuilder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient(
    private val context: Context,
    private val connectTimeout: Long,
    private val readTimeout: Long,
    private val debug: Boolean,
) {

    private val gson = GsonBuilder().c().create()

    private val authHttpClient by lazy {
        OkHttpClient.Builder().apply {
            e(connectTimeout, TimeUnit.SECONDS)
            P(connectTimeout, TimeUnit.SECONDS)
            S(connectTimeout, TimeUnit.SECONDS)

            a(CancelPreviousInterceptor())
            a(ApiLogInterceptor())
            a(
                Interceptor { chain ->
                    val originalRequest: Request = chain.request()
                    val updatedRequest =
                        if (originalRequest.method.equals("GET", true)) {

                            val updatedUrl: HttpUrl =
                                originalRequest.url.newBuilder()
                                    .apply {
                                        b("origin", "https://app.example")
                                        b("version", "V3")
                                        b("tsId", SdkCore.sessionId)

                                        b("inId", SdkCore.deviceId)
                                        b("isHeadless", "true")
                                        b("platform", "android")
                                        b("isLoginPage", "false")
                                        b("packageName", SdkCore.packageName)
                                        b("package", SdkCore.packageName)
                                        val uid: String? = LongclawManager.uid
                                        if (uid != null && !uid.isBlank()) {
                                            b("uid", LongclawManager.uid)
                                        }
                                        if (LongclawManager.token.isNotEmpty())
                                            b("token", LongclawManager.token)
                                        if (LongclawManager.asId.isNotEmpty())
                                            b("asId", LongclawManager.asId)
                                        b("appId", LongclawManager.sdkVersion)
                                        b("loginUri", LongclawManager.redirectUri)
                                        b("deviceInfo", LongclawManager.platformInfo.deviceInfo().toString())
                                        b("metadata", LongclawManager.platformInfo.metadata().toString())
                                    }
                                    .build()
                            val updatedRequest: Request =
                                originalRequest.newBuilder().url(updatedUrl).build()
                            chain.proceed(updatedRequest)
                        } else if (originalRequest.method
                                .equals("POST", true) && originalRequest.body != null
                        ) {

                            val buffer = Buffer()
                            originalRequest.body!!.writeTo(buffer)

                            val bodyPayload: String = buffer.readString(StandardCharsets.UTF_8)

                            val jsonObjectPayload  =JSONObject(bodyPayload)
                            jsonObjectPayload.apply {
                                put("origin", "https://app.example")
                                put("version", "V4")
                                put("tsId", SdkCore.sessionId)
                                put("inId", SdkCore.deviceId)


                                put("deviceInfo", LongclawManager.platformInfo.deviceInfo().toString())
                                put("loginUri", LongclawManager.redirectUri)
                                put("appId", LongclawManager.sdkVersion)
                                put("isHeadless", true)
                                put("packageName", SdkCore.packageName)
                                put("package", SdkCore.packageName)

                                val s = OtpHasher.generateHash()
                                if(s!=null) put("otpHash",s )

                                put("platform", "HEADLESS")
                            }

                            var newBody =
                                jsonObjectPayload.toString().toRequestBody(
                                    MediaType.e.b("application/json; charset=utf-8")
                                )

                            val updatedRequest: Request =
                                originalRequest.newBuilder()
                                    .method(originalRequest.method, newBody)
                                    .build()
                            chain.proceed(updatedRequest)
                        } else {
                            chain.proceed(originalRequest)
                        }
                    updatedRequest
                }
            )
        }
            .build()
    }

    private val plainHttpClient by lazy {
        OkHttpClient.Builder().apply {
            e(readTimeout, TimeUnit.SECONDS)
            P(readTimeout, TimeUnit.SECONDS)
            S(readTimeout, TimeUnit.SECONDS)
        }
            .build()

    }

    val userAuthAPI: UserAuthApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://user-auth.example/")
            .client(authHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(UserAuthApi::class.java)
    }

    val sekuraApi: SekuraApi by lazy {
        Retrofit.Builder()
            .baseUrl("http://80.in.safr.sekuramobile.com")
            .client(plainHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(SekuraApi::class.java)
    }

    companion object ApiClientCompanion{

    }
}
