/*
 * Reports each call made through the auth client to analytics. A success or error event carries
 * path, method, status, request id, token and latency, and a separate event is sent when the call
 * throws. Successful responses on the paths listed in UserAuthApi are not reported. For error
 * statuses the body text is added to the event, and the response is rebuilt with a fresh body so
 * the caller can still read it.
 */
package app.network

import app.analytics.AnalyticsTracker
import app.passkey.LongclawManager
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

internal class ApiLogInterceptor : Interceptor {

    private fun logError(request: Request, e: Exception) {
        val props = JSONObject()
        props.put("which_api", request.url.encodedPath)
        props.put("method", request.method)
        props.put("api_exception", e.message ?: "no message in api exception")
        props.put("token", LongclawManager.token)
        AnalyticsTracker.sendEvent("native_api_response_error", props, null, null)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // A thrown exception is reported and then rethrown, so the caller still sees the failure.
        return try {
            val startTS = System.currentTimeMillis()
            val response = chain.proceed(chain.request())
            // Latency covers the rest of the chain, including the network round trip.
            val latency = System.currentTimeMillis() - startTS
            logResponse(chain.request(), response, latency)
        } catch (e: Exception){
            logError(chain.request(), e)
            throw e
        }
    }

    private fun logResponse(request: Request, response: Response, latency: Long): Response {
        var finalResponse = response
        val whichApi = request.url.encodedPath
        val skipThese = UserAuthApi.paths
        for(api in skipThese){
            // A listed path returns early only when the call succeeded, so failures on it are
            // still reported.
            if(whichApi.contains(api) && finalResponse.isSuccessful){
                return finalResponse
            }
        }
        val requestId: String? = finalResponse.header("x-request-id")
        val props = JSONObject()
        val statusCode = finalResponse.code
        props.put("which_api", request.url.encodedPath)
        props.put("method", request.method)
        props.put("status_code", statusCode)
        requestId?.let {
            props.put("x-request-id", it)
        }
        props.put("token", LongclawManager.token)
        props.put("latency", latency)
        val event = if(statusCode in 200..299) "native_api_response_success"
        else {
            // A response body can be read only once, so its text is copied into a new body. When
            // there is no body, the original response is returned and no event is sent.
            val responseBody: String = finalResponse.body?.string() ?: return response
            val body: ResponseBody = responseBody.toResponseBody(finalResponse.body?.contentType())

            finalResponse = finalResponse
                .newBuilder()
                .body(body)
                .build()
            props.put("api_response", responseBody)
            "native_api_response_error"
        }
        AnalyticsTracker.sendEvent(event, props, requestId, null)
        return finalResponse
    }
}
