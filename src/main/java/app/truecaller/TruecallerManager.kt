/*
 * Runs a sign-in flow through a reflectively loaded OtplessTrueCaller and turns its callbacks into
 * an OtplessResponse. initTrueCaller must run first, because it sets both the SDK instance and the
 * preferences that the other methods use. A callback result either completes the deferred handed
 * out by startAuthentication or, when nothing is waiting, goes through dispatchResult straight to
 * the native auth service. verifyInternal then posts the outcome to the API service and returns
 * its response. A code verifier is stored in preferences before leaving the app, so that it can be
 * recovered after a low-memory restart.
 */
package app.truecaller

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.MainThread
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.common.AuthResult
import app.common.CompletableResult
import app.common.ErrorResponses
import app.util.Logger
import app.passkey.LongclawManager
import app.passkey.NativeAuthService
import com.otpless.longclaw.tc.OTOAuthData
import com.otpless.longclaw.tc.OTOAuthError
import com.otpless.longclaw.tc.OtplessTrueCaller
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.longclaw.tc.TrueCallerResultListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Gets the API service from useCaseProvider on every verify and exception path, and receives the
 * SDK callbacks as the registered TrueCallerResultListener.
 */
internal class TruecallerManager(private val useCaseProvider: AuthEventListener) :
    TrueCallerResultListener {
    private lateinit var otplessTrueCaller: OtplessTrueCaller
    /**
     * When this is null, each callback goes to dispatchResult instead of completing a waiting
     * caller.
     */
    private var resultHandler: CompletableResult? = null
    /**
     * Assigned in the same locked block as otplessTrueCaller, so the two are set together.
     */
    private lateinit var sharedPref: SharedPreferences

    fun clear() {
        // Before initTrueCaller this does nothing, so calling it early is harmless.
        if (this::otplessTrueCaller.isInitialized.not()) return
        otplessTrueCaller.clear()
    }


    /**
     * Throws if initTrueCaller has not run, because both lateinit fields are read.
     */
    suspend fun fetchVerificationCode(sharedSecret: String): Any {
        // Saves the current verifier first so that verifyInternal can use it if the process is
        // restarted before the result arrives.
        sharedPref.edit {
            putString("otpless_low_mem_code_verifier", otplessTrueCaller.getCodeVerifier())
        }
        return otplessTrueCaller.getVerificationCode(sharedSecret)
    }

    // No pending startAuthentication() caller: verify and hand the response to the native auth service.
    private fun dispatchResult(result: AuthResult) {
        // Does nothing when the SDK is not a NativeAuthService, so the result is dropped.
        val service = LongclawManager.sdk as? NativeAuthService ?: return
        NativeAuthService.scope.launch {
            // Passing true makes verifyInternal use the stored verifier and remove it.
            val response = verifyInternal(result, LongclawManager::onFetchUId, true)
            service.dispatchResponse(response)
        }
    }

    fun initTrueCaller(
        context: Context,
        otplessTrueCallerRequest: OtplessTruecallerRequest,
        scopeCallback: () -> Unit
    ): Boolean {
        // Double-checked locking: the second check inside synchronized stops two threads from each
        // creating and registering an instance.
        if (this::otplessTrueCaller.isInitialized.not()) {
            synchronized(this)
            {
                if (this::otplessTrueCaller.isInitialized.not()) {
                    // The implementation is loaded reflectively so it stays optional at runtime.
                    val manageClass =
                        Class.forName("com.otpless.longclaw.tc.impl.OtplessTrueCallerManage")
                    val instanceField = manageClass.getField("INSTANCE")
                    // Reads a static field, so the receiver is null; the value is the object that
                    // getInstance is then invoked on.
                    val managerInstance = instanceField.get(null)
                    val getInstance = manageClass.getMethod("getInstance")
                    val newInstance = getInstance(managerInstance) as OtplessTrueCaller
                    // The listener is registered before the field is published, so no callback can
                    // arrive without a handler.
                    newInstance.setTrueCallerResultListener(this)
                    sharedPref =
                        context.getSharedPreferences("otpless_low_mem_pref", Context.MODE_PRIVATE)
                    otplessTrueCaller = newInstance
                }
            }

        }
        // Runs on every call, including when the instance already exists, and any
        // ClassNotFoundException from the lookup above is thrown to the caller.
        return otplessTrueCaller.initTrueCaller(context, otplessTrueCallerRequest, scopeCallback)
    }

    fun handleActivityResult(
        activity: FragmentActivity, requestCode: Int, resultCode: Int,
        data: Intent?
    ): Boolean {
        // False tells the caller that the activity result was not consumed.
        if (this::otplessTrueCaller.isInitialized.not()) return false
        // Any Throwable from the SDK is tracked as an event and reported as not handled, rather
        // than crashing the host activity.
        return try {
            otplessTrueCaller.onActivityResult(activity, requestCode, resultCode, data)
        } catch (e: Throwable) {
            val errorData = JSONObject().apply {
                put("error_message", e.message ?: "truecaller activity result error")
                put(
                    "otpless_truecaller_instance",
                    "isInit: ${this@TruecallerManager::otplessTrueCaller.isInitialized}"
                )
            }
            LongclawManager.trackEvent("native_truecaller_activity_result_error", errorData)
            false
        }
    }

    @MainThread
    override fun onSuccess(data: OTOAuthData) {
        Logger.log(data.toString())
        val authResult = Pair(null, data)
        // The pair's second element is non-null only here, and that is what verifyInternal treats
        // as success.
        resultHandler?.complete(authResult) ?: dispatchResult(authResult)
    }

    @MainThread
    override fun onFailure(error: OTOAuthError) {
        val authResult = Pair(error, null)
        resultHandler?.complete(authResult) ?: dispatchResult(authResult)
    }

    @MainThread
    override fun onVerificationRequired(otoAuthError: OTOAuthError?) {
        val authResult = Pair(otoAuthError, null)
        // Handled the same way as a failure; a null error later falls back to the default message
        // and code.
        resultHandler?.complete(authResult) ?: dispatchResult(authResult)
    }

    /**
     * Uses the verifier held in memory, with nothing read from storage.
     */
    suspend fun verify(result: AuthResult, updateUid: (String) -> Unit): OtplessResponse =
        verifyInternal(result, updateUid, false)

    private suspend fun verifyInternal(
        result: AuthResult,
        updateUid: (String) -> Unit,
        isInitiationScope: Boolean
    ): OtplessResponse {
        return coroutineScope {
            val source = "verifying in truecaller"

            val data = JSONObject()
            val apiService = useCaseProvider.getApiService()
            // For example, onVerificationRequired(null) yields Pair(null, null), which sends
            // errorMessage "truecaller sdk null error" with errorCode "15001" and returns
            // ErrorResponses.fromError(null).
            if (result.second == null) {
                data.put("success", false)
                val error = result.first
                val defaultMessage = "truecaller sdk null error"
                val defaultCode = 15001
                if (error != null) {
                    data.put("errorMessage", error.errorMessage)
                    data.put("errorCode", error.errorCode.toString())
                } else {
                    data.put("errorMessage", defaultMessage)
                    data.put("errorCode", defaultCode.toString())
                }
                Logger.log("$source error")
                // The error report runs on the static scope, so the function returns without
                // waiting for the upload.
                NativeAuthService.scope.launch {
                    apiService.sendResponse(
                        mapOf("ssoSdkResponse" to data.toString())
                    )
                }
                return@coroutineScope ErrorResponses.fromError(error)
            }
            val otoAuthData = result.second as OTOAuthData
            // After a low-memory restart the verifier saved before leaving is used once.
            val codeVerifier = if (isInitiationScope) {
                // A stored verifier is used only once: it is removed immediately, and a missing or
                // empty value falls back to the live one.
                val storedVerifier = sharedPref.getString("otpless_low_mem_code_verifier", "") ?: ""
                sharedPref.edit {
                    remove("otpless_low_mem_code_verifier")
                }
                if (storedVerifier.isEmpty()) {
                    otplessTrueCaller.getCodeVerifier()
                } else {
                    storedVerifier
                }
            } else otplessTrueCaller.getCodeVerifier()
            data.put("success", true)
            data.put("code", otoAuthData.authorizationCode)
            data.put("codeVerifier", codeVerifier)
            data.put("state", otoAuthData.state)
            // Awaited here, unlike the error path, because the response and the uid come from it.
            val value = apiService.sendResponse(
                mapOf("ssoSdkResponse" to data.toString())
            )
            value.second?.let { uid -> updateUid(uid) }
            return@coroutineScope value.first
        }
    }

    override suspend fun startAuthentication(): CompletableResult {
        return coroutineScope {
            // The caller awaits this deferred, and a later onSuccess, onFailure or
            // onVerificationRequired completes it.
            val result: CompletableResult = CompletableDeferred()
            this@TruecallerManager.resultHandler = result
            return@coroutineScope result
        }
    }

    suspend fun handleException(e: Exception): OtplessResponse {
        return coroutineScope {
            val apiService = useCaseProvider.getApiService()
            // The same error payload is both sent in the background and returned with status 400
            // as an INITIATE response.
            val sdkResponse = ErrorResponses.fromException(e)
            NativeAuthService.scope.launch {
                apiService.sendResponse(mapOf("ssoSdkResponse" to sdkResponse.toString()))
            }
            OtplessResponse(ResponseType.INITIATE, sdkResponse, 400)
        }
    }

}
