package app.network

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface SekuraApi {



    /**
     * Fetches the given absolute URL with GET and returns the raw response body as a string.
     */
    @GET
    @Headers("Content-Type: application/json")
    suspend fun fetchJson(
        @Url url: String,
    ): Response<String>

}
