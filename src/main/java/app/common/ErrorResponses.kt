package app.common

import app.auth.OtplessResponse
import app.auth.ResponseType
import app.util.ResponseBuilder
import com.google.gson.Gson
import com.otpless.longclaw.tc.OTOAuthData
import com.otpless.longclaw.tc.OTOAuthError
import org.json.JSONObject

typealias AuthResult = Pair<OTOAuthError?, OTOAuthData?>
typealias CompletableResult = kotlinx.coroutines.CompletableDeferred<AuthResult>

/** The responses for errors that come from outside the server: the sign-in app module and exceptions. */
object ErrorResponses {
    private val gson = Gson()

    /** A refusal of the sign-in app, or its absence (15001), as the app sees it. */
    fun fromError(error: OTOAuthError?): OtplessResponse {
        val code = error?.errorCode ?: 15001
        return OtplessResponse(
            ResponseType.ONETAP,
            ResponseBuilder.createErrorJson(code.toString(), error?.errorMessage ?: "truecaller sdk null error"),
            code
        )
    }

    fun fromException(e: Exception): JSONObject =
        ResponseBuilder.createErrorJson("5001", e.message ?: e.javaClass.simpleName).put("success", false)

    fun getGson(): Gson = gson
}
