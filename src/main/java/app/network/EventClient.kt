package app.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal class EventClient{

    private val gson = GsonBuilder().c().create()

    private val httpClient by lazy {
        OkHttpClient.Builder().apply {
            e(30, TimeUnit.SECONDS)
            P(30, TimeUnit.SECONDS)
            S(30, TimeUnit.SECONDS)
        }.build()
    }

    internal val eventApi: EventApi by lazy {
        Retrofit.Builder()
            .baseUrl("https://events.example/events/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(EventApi::class.java)
    }
}
