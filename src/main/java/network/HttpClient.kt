package network

import app.network.SessionApi
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Calls the session endpoint (SessionApi) with the given timeout. */
class HttpClient(timeoutSeconds: Long) {
    private val sessionApi: SessionApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().connectTimeout(timeoutSeconds, TimeUnit.SECONDS).readTimeout(timeoutSeconds, TimeUnit.SECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SessionApi::class.java)

    /** Sends the stored tokens; a success is the server's answer, anything else a failure. */
    suspend fun refreshSession(params: Map<String, Any?>, headers: Map<String, String>): Result<Any> = runCatching {
        val response = sessionApi.authenticateSession(headers, params.mapValues { it.value?.toString() ?: "" })
        check(response.isSuccessful) { "session refresh failed: ${response.code()}" }
        response.body() ?: Unit
    }

    companion object {
        /** Where the session endpoint lives; a setting, so that tests can point it at a local server. */
        var baseUrl = "https://auth.example/"
    }
}
