package app.network

import org.json.JSONObject

/** A server answer: the decoded body of a success, or the JSON of an error ({statusCode, response}). */
sealed class ApiResponse {
    class Success(private val value: Any?) : ApiResponse() {
        @Suppress("UNCHECKED_CAST")
        fun <T> body(): T? = value as T?
    }

    class Error(private val error: JSONObject) : ApiResponse() {
        fun json(): JSONObject? = error
    }
}

class VerifyException(message: String, val statusCode: Int, val response: JSONObject) : Exception(message)
