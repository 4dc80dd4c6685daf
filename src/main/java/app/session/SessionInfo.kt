/*
 * Carries the session token, refresh token and JWT, which Gson maps to and from the JSON keys
 * sessionToken, refreshToken and sessionTokenJWT.
 */
package app.session

import com.google.gson.annotations.SerializedName

data class SessionInfo(
    @SerializedName("sessionToken")val sessionToken: String,
    @SerializedName("refreshToken")val refreshToken: String,
    @SerializedName("sessionTokenJWT")val jwtToken: String
){
    override fun toString(): String {
        return "OtplessSessionInfo(sessionToken=$sessionToken, refreshToken=$refreshToken, jwtToken=$jwtToken)"
    }
}
