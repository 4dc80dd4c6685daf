package app.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Sends one event as GET query parameters, and the url argument overrides the base URL.
 */
internal interface EventApi {
    @GET
    suspend fun pushEvent(@Url url: String = "https://events.example/events/", @QueryMap queryMap: Map<String, String>): Response<Unit>
}
