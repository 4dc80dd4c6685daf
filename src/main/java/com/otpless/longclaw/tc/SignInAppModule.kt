/*
 * The optional sign-in app module's contract: TruecallerManager loads the module's implementation by
 * class name (com.otpless.longclaw.tc.impl.OtplessTrueCallerManage) and talks to it through these types.
 */
package com.otpless.longclaw.tc

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CompletableDeferred

/** What the app asks of the sign-in app; handed to the module unchanged. */
class OtplessTruecallerRequest(val scopes: List<String> = listOf("openid", "phone"))

/** The sign-in app's consent: an authorization code and the state it was asked with. */
class OTOAuthData(val authorizationCode: String?, val state: String?) {
    override fun toString() = "OTOAuthData(state=$state)"
}

/** The sign-in app's refusal or failure. */
class OTOAuthError(val errorCode: Int, val errorMessage: String?)

interface TrueCallerResultListener {
    fun onSuccess(data: OTOAuthData)
    fun onFailure(error: OTOAuthError)
    fun onVerificationRequired(otoAuthError: OTOAuthError?)
    suspend fun startAuthentication(): CompletableDeferred<Pair<OTOAuthError?, OTOAuthData?>>
}

interface OtplessTrueCaller {
    fun clear()
    fun getCodeVerifier(): String
    suspend fun getVerificationCode(sharedSecret: String): Any
    fun setTrueCallerResultListener(listener: TrueCallerResultListener)
    fun initTrueCaller(context: Context, request: OtplessTruecallerRequest, callback: () -> Unit): Boolean
    fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
