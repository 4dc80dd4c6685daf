/*
 * Builds the Retrofit service for pushing events on its own OkHttp client, with 30-second timeouts
 * and no interceptors. It reads ApiClient.eventsUrl as the base URL only when eventApi is first
 * accessed.
 */
package app.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class EventClient{

    private val gson = GsonBuilder().setLenient().create()

    private val httpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }.build()
    }

    internal val eventApi: EventApi by lazy {
        Retrofit.Builder()
            .baseUrl(ApiClient.eventsUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(EventApi::class.java)
    }
}
