/*
 * Stand-in for the optional sign-in app module, loaded by TruecallerManager under this class name. The sign-in
 * app that the module talks to isn't here: initTrueCaller asks for a consent with a fresh state and PKCE code
 * verifier, and the app's answer comes back as an activity result (RESULT_OK with "code" and "state", or a
 * refusal with "errorCode" and "errorMessage"), which reaches the result listener.
 */
package com.otpless.longclaw.tc.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.otpless.longclaw.tc.OTOAuthData
import com.otpless.longclaw.tc.OTOAuthError
import com.otpless.longclaw.tc.OtplessTrueCaller
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.longclaw.tc.TrueCallerResultListener
import java.util.UUID

object OtplessTrueCallerManage {
    /** The request code under which the sign-in app's answer comes back. */
    const val REQUEST_CODE = 7121

    private val module = Module()

    private class Module : OtplessTrueCaller {
        private var listener: TrueCallerResultListener? = null
        var state: String? = null
        private var codeVerifier = ""

        override fun clear() {
            listener = null
            state = null
            codeVerifier = ""
        }

        override fun getCodeVerifier(): String = codeVerifier

        override suspend fun getVerificationCode(sharedSecret: String): Any = "$sharedSecret:$codeVerifier".hashCode().toString()

        override fun setTrueCallerResultListener(listener: TrueCallerResultListener) {
            this.listener = listener
        }

        override fun initTrueCaller(context: Context, request: OtplessTruecallerRequest, callback: () -> Unit): Boolean {
            state = UUID.randomUUID().toString()
            codeVerifier = UUID.randomUUID().toString().replace("-", "")
            callback()
            return true
        }

        override fun onActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            if (requestCode != REQUEST_CODE) return false
            val current = listener ?: return false
            val answeredState = data?.getStringExtra("state")
            if (resultCode == Activity.RESULT_OK && answeredState != null && answeredState == state) {
                current.onSuccess(OTOAuthData(data.getStringExtra("code"), answeredState))
            } else {
                current.onFailure(OTOAuthError(data?.getIntExtra("errorCode", 15002) ?: 15002, data?.getStringExtra("errorMessage") ?: "User declined"))
            }
            return true
        }
    }

    fun getInstance(): OtplessTrueCaller = module

    /** The state of the pending consent, which the sign-in app answers with; an answer for another state is refused. */
    fun pendingState(): String? = module.state
}
