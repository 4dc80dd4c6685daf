/*
 * Declares what a sign-in service offers: activity results, sign-in app setup, events, server
 * fetches, auth and one-tap flows, device binding, and session teardown. The suspending members
 * must be called from a coroutine.
 */
package app.passkey

import android.content.Context
import android.content.Intent
import app.auth.AuthSession
import app.auth.AuthStatus
import app.auth.OtplessResponse
import app.auth.SdkOrigin
import app.onetap.model.AuthConfig
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.v2.android.sdk.network.model.DeviceBindIdentity
import com.otpless.v2.android.sdk.network.model.MerchantConfigResponse
import com.otpless.v2.android.sdk.network.model.StateApiResponse
import com.otpless.v2.android.sdk.network.model.TermsAndConditions
import org.json.JSONObject

/** What LongclawManager asks of the service that signs the user in (NativeAuthService). */
interface Analytics {
    /**
     * Takes an activity result in the Activity's own signature, so a host can pass its arguments
     * through unchanged.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    fun initTrueCaller(context: Context, request: OtplessTruecallerRequest, callback: () -> Unit): Boolean
    /**
     * token and musid default to null, so a call may leave them out.
     */
    fun sendEvent(eventName: String, eventParams: JSONObject, token: String? = null, musid: String? = null)
    fun registerCallback(callback: (OtplessResponse) -> Unit)
    /**
     * A nullable result lets a fetch report that it got nothing.
     */
    suspend fun fetchStateApi(params: Map<String, Any>): StateApiResponse?
    suspend fun fetchMerchantConfig(params: Map<String, Any>): MerchantConfigResponse?
    suspend fun fetchAndDispatch(params: Map<String, String>, cb: (String) -> Unit)
    /**
     * Each flow takes separate result and failure callbacks, and startAuth also takes an extra
     * callback, cb.
     */
    suspend fun startAuth(authSession: AuthSession, cb: (OtplessResponse) -> Unit, onResult: (OtplessResponse) -> Unit, onFailure: (OtplessResponse) -> Unit)
    suspend fun startOnetap(authSession: AuthSession, onetapDataConfig: AuthConfig, onResult: (OtplessResponse) -> Unit, onFailure: (OtplessResponse) -> Unit)
    fun verifyDeviceBind(deviceIdentities: List<DeviceBindIdentity>, data: AuthConfig, termsAndConditions: TermsAndConditions?)
    fun trackEvent(event: AuthStatus, fallback: Boolean, providerType: SdkOrigin, providerInfo: Map<String, String>)
    fun clearSession()
    fun dispose()
}
