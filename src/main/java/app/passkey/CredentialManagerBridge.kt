/*
 * Takes a JSON request naming either a passkey registration or a sign-in, runs it through the
 * Android Credential Manager, and passes the resulting WebAuthn response JSON to the verifier from
 * the injected AuthEventListener. handleRequest picks the path. registerPasskey and signInPasskey
 * call the platform and turn each outcome into a PasskeyResult through mapResult or mapCredential.
 * Every failure is shaped by buildErrorJson and mapErrorCode into an error object, which
 * handleRequest wraps in a PasskeyException result.
 */
package app.passkey

import android.content.Context
import android.os.Build
import androidx.credentials.CredentialManager
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import app.truecaller.AuthEventListener
import app.util.Logger
import app.passkey.util.PasskeyException
import app.passkey.util.PasskeyResult
import org.json.JSONObject

/**
 * Passkey Credentials auth (WebAuthn/FIDO2).
 * Registers or signs in with a passkey through the Credential Manager API and
 * hands the resulting response JSON to the WebAuthn verifier.
 */
class CredentialManagerBridge(
    private val context: Context,
    private val useCaseProvider: AuthEventListener,
) {

    /**
     * Created on the first registration only; signInPasskey builds its own manager instead.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    suspend fun handleRequest(requestJson: String): Result<Any> {
        // Malformed input makes the JSONObject constructor throw JSONException, which is not
        // caught here. A missing isRegistration flag selects sign-in, and a missing data field
        // passes an empty string on.
        val json = JSONObject(requestJson)
        val result: PasskeyResult = if (json.optBoolean("isRegistration", false)) {
            registerPasskey(json.optString("data", ""))
        } else {
            signInPasskey(json.optString("data", ""))
        }
        // On success the payload is cast to String and verified, and the verifier's Result is
        // returned as is. On failure, optString gives an empty message rather than null when the
        // error object has no errorMessage, so the default text is used only when error itself is
        // null. The code is always 500.
        return when (result) {
            is PasskeyResult.Success -> useCaseProvider.getWebAuthnVerifier()
                .verifyWebauthnData(result.data as String)
            is PasskeyResult.Failure -> Result.failure(
                PasskeyException(
                    result.error?.optString("errorMessage")
                        ?: "error: something went wrong with credential manager",
                    500,
                    result.error
                )
            )
        }
    }

    private fun buildErrorJson(errorType: String, errorMessage: String): JSONObject {
        val json = JSONObject()
        try {
            // Only the text after the last dot is matched, so the framework's
            // "android.credentials.GetCredentialException.TYPE_USER_CANCELED" gives code 9005 and the
            // message "TYPE_USER_CANCELED:<message>". A type with no dot, such as
            // UNSUPPORTED_ANDROID_VERSION, is matched whole and falls through to code 500.
            json.put("errorCode", mapErrorCode(errorType.substringAfterLast(".")))
            json.put("errorMessage", "${errorType.substringAfterLast(".")}:${errorMessage}")
        } catch (e: Exception) {}
        return json
    }

    private fun mapErrorCode(errorType: String): String = when (errorType) {
        "TYPE_USER_CANCELED"          -> "9005"
        "TYPE_NO_CREDENTIAL"          -> "9003"
        "TYPE_NO_CREATE_OPTIONS"      -> "9006"
        "TYPE_INTERRUPTED"            -> "9002"
        "TYPE_UNKNOWN"                -> "9004"
        "TYPE_NOT_ALLOWED_ERROR"      -> "9007"
        "TYPE_TIMEOUT_ERROR"          -> "9008"
        "TYPE_CONSTRAINT_ERROR"       -> "9009"
        else -> "500"
    }


    private suspend fun registerPasskey(requestJson: String): PasskeyResult {
        // Below API 28 (Android P) the Credential Manager is never called, and a failure with code
        // 500 is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return PasskeyResult.Failure(
                buildErrorJson(
                    "UNSUPPORTED_ANDROID_VERSION",
                    "Passkeys are not supported on Android version ${Build.VERSION.SDK_INT}."
                )
            )
        }

        val request = CreatePublicKeyCredentialRequest(requestJson = requestJson)
        return try {
            // Only CreateCredentialException is caught and turned into an error object; other
            // exceptions leave this method.
            mapResult(credentialManager.createCredential(context, request))
        } catch (e: CreateCredentialException) {
            Logger.error("passkey registration error", e)
            PasskeyResult.Failure(
                buildErrorJson(
                    e.type,
                    e.message ?: "Authorization attempt failed."
                )
            )
        }
    }


    private suspend fun signInPasskey(requestJson: String): PasskeyResult {
        val credentialManager = CredentialManager.create(context)
        val getPublicKeyCredentialOption = GetPublicKeyCredentialOption(requestJson)
        
        // Both a password option and a public-key option are offered, so the chosen credential can
        // be a password, which mapCredential reports as a failure.
        val getCredRequest = GetCredentialRequest(
            listOf(GetPasswordOption(), getPublicKeyCredentialOption)
        )
        
        return try {
            val credential = credentialManager.getCredential(
                context,
                getCredRequest
            )
            mapCredential(credential)
        } catch (e: GetCredentialException) {
            Logger.error("passkey sign-in error", e)
            PasskeyResult.Failure(
                buildErrorJson(
                    e.type,
                    e.message ?: "Authorization attempt failed."
                )
            )
        }
    }


    private fun mapResult(response: Any): PasskeyResult {
        // Any other response type becomes an unexpected_result_type failure that names its class.
        if (response is CreatePublicKeyCredentialResponse) {
            return PasskeyResult.Success(response.registrationResponseJson)
        } else {
            return PasskeyResult.Failure(
                buildErrorJson(
                    "unexpected_result_type",
                    "Unexpected result type: ${response.javaClass.name}"
                )
            )
        }
    }

    private fun mapCredential(response: GetCredentialResponse): PasskeyResult {
        val credential = response.credential
        return when (credential) {
            is PublicKeyCredential ->
                PasskeyResult.Success(credential.authenticationResponseJson)
            else -> PasskeyResult.Failure(
                buildErrorJson(
                    "unexpected_result_type",
                    "Unexpected credential type: ${credential.javaClass.simpleName}"
                )
            )
        }
    }

}
