package app.auth

import org.json.JSONObject

/** The token, asId and uid that a response carries. */
data class AsIdTokenResponse(val token: String?, val asId: String?, val uid: String?) {
    companion object {
        /** Null when the response carries neither a token nor an asId. */
        fun from(json: JSONObject?): AsIdTokenResponse? =
            if (json == null || !(json.has("token") || json.has("asId"))) null
            else AsIdTokenResponse(json.optString("token"), json.optString("asId"), json.optString("uid").ifEmpty { null })
    }
}
