package app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface SessionApi {


    /**
     * Posts a string map as the JSON body to the session authenticate endpoint, with headers
     * supplied by the caller.
     */
    @POST("v4/session/authenticate")
    suspend fun authenticateSession(
        @HeaderMap headers: Map<String, String>,
        @Body body: Map<String, String>): Response<Any>


}
