package app.passkey.util

import org.json.JSONObject

/** What the credential provider answered: the response JSON, or the error that the server would name. */
sealed class PasskeyResult {
    class Success(val data: Any) : PasskeyResult()
    class Failure(val error: JSONObject?) : PasskeyResult()
}

class PasskeyException(message: String, val code: Int, val error: JSONObject?) : Exception(message)
