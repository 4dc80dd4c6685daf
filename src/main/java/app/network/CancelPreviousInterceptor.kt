package app.network

import app.util.Logger
import com.otpless.v2.android.sdk.network.api.OldRequestCancellationException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that cancels in-flight requests to the same endpoint when a new request is made.
 * Tracks requests by their full URL.
 */
internal class CancelPreviousInterceptor : Interceptor {

    // Thread-safe map to track in-flight calls: Endpoint -> CallInstance
    private val inFlightCalls = ConcurrentHashMap<String, Call>()

    private fun cancelInFlight(endpoint: String) {
        val previousCall = inFlightCalls[endpoint]
        if (previousCall != null) {
            previousCall.cancel()
            Logger.log("Cancelling request for endpoint: $endpoint")
            inFlightCalls.remove(endpoint, previousCall)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val endpoint = request.url.toString() // Using full URL (e.g. https://api.example.com/login)

        // 1. Cancel the previous request matching this endpoint if it exists
        cancelInFlight(endpoint)

        // 2. Register the current call
        val currentCall = chain.call()
        inFlightCalls[endpoint] = currentCall

        return try {
            val response = chain.proceed(request)

            // 3. Handled: If this response is for a call that has been replaced by a newer call to the same endpoint,
            // we should discard this result because the user (conceptually) wants the newer one.
            // Cancellation should have handled the Call state, but just in case of race conditions or timing:
            if (inFlightCalls[endpoint] != currentCall) {
                response.close() // cleanup
                throw OldRequestCancellationException()
            }

            response
        } catch (e: IOException) {
            // 4. IF OKHTTP THROWS "Canceled", we should rethrow it so caller can ignore it
            if (currentCall.isCanceled()) {
                throw OldRequestCancellationException()
            }
            throw e
        } finally {
            // 5. Cleanup: Remove self from map if we are still the latest registered call
            // Removing by key and value prevents removing a NEWER call that might have already replaced us
            // (though CancellationException above handles the return, this keeps state tidy)
            inFlightCalls.remove(endpoint, currentCall)
        }
    }
}
