package app.passkey

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.auth.AuthSession
import app.auth.ChannelKind
import app.auth.OtplessResponse
import app.auth.ResponseType
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.longclaw.tc.impl.OtplessTrueCallerManage
import credentialprovider.StandInCredentialProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class OutsideAppSignInTest : SignInTestBase() {
    @After
    fun answerNormally() {
        server.passkeySignIn = false
        StandInCredentialProvider.userCancels = false
    }

    private fun ready() {
        init()
        next()
    }

    /**
     * Reads the first identity's value, failing with the whole response when it holds no
     * identities.
     */
    private fun OtplessResponse.identity() = response?.optJSONArray("identities")?.getJSONObject(0)?.getString("identityValue") ?: error("not signed in: $this")

    /** The sign-in app answers the pending consent with [result]. */
    private fun signInApp(resultCode: Int, result: () -> Intent): OtplessResponse {
        // The start call must succeed before a result is delivered; pendingState() is compared
        // with the state in that result.
        assertTrue(LongclawManager.startTrueCaller(activity, OtplessTruecallerRequest()) {})
        val seen = responses.size
        // The result is fed straight to the manager under the request code it listens for, as the
        // activity would forward it.
        LongclawManager.onActivityResult(OtplessTrueCallerManage.REQUEST_CODE, resultCode, result())
        return await { responses.getOrNull(seen) }
    }

    @Test
    fun theSignInAppsConsentIsVerifiedAndItsRefusalMapped() {
        ready()
        val code = server.issueCode("919876543210")
        // The code is valid, but the state differs from the pending one.
        val consent = signInApp(Activity.RESULT_OK) { Intent().putExtra("code", code).putExtra("state", "pending") }
        assertEquals(15002, consent.statusCode) // an answer for another state is refused
        await { server.refusals.firstOrNull() } // reported before the next call to the same endpoint, which would cancel it

        // The same code with the pending state is accepted.
        val signedIn = signInApp(Activity.RESULT_OK) { Intent().putExtra("code", code).putExtra("state", OtplessTrueCallerManage.pendingState()) }
        assertEquals(ResponseType.ONETAP, signedIn.responseType)
        assertEquals("919876543210", signedIn.identity())
        assertTrue(LongclawManager.uid!!.startsWith("uid-"))

        // A cancelled result passes the app's error code and message through into the response.
        val refused = signInApp(Activity.RESULT_CANCELED) { Intent().putExtra("errorCode", 15003).putExtra("errorMessage", "No account") }
        assertEquals(15003, refused.statusCode)
        assertEquals("No account", refused.response!!.getString("errorMessage"))
        assertEquals("15003", await { server.refusals.getOrNull(1) }.getString("errorCode"))

        LongclawManager.close()
        // close clears the pending state.
        assertNull(OtplessTrueCallerManage.pendingState())
    }

    @Test
    fun aWhatsappSignInIsAnsweredOutsideTheApp() {
        ready()
        // The call is left running on its own thread while the test fetches the link the SDK
        // opened.
        thread { runBlocking { LongclawManager.startHeadless(AuthSession().apply { setOAuthChannel(ChannelKind.WHATSAPP) }) { responses += it as OtplessResponse } } }
        // The SDK opens the channel by starting an activity; the test takes that intent's URL.
        val link = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.dataString
        // the user sends WhatsApp's prefilled message, which the server receives from their number
        OkHttpClient().newCall(Request.Builder().url("$link?from=919876543210").build()).execute().close()
        assertEquals("919876543210", await { responses.firstOrNull { it.responseType == ResponseType.ONETAP } }.identity())
    }

    private fun passkey(): OtplessResponse {
        // No framework credential service runs here, so androidx.credentials takes the provider the manifest names
        Shadow.extract<ShadowContextImpl>(RuntimeEnvironment.getApplication().baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        server.passkeySignIn = true
        val seen = responses.size
        // the credential manager answers on the main looper, so the sign-in runs beside it
        thread { runBlocking { LongclawManager.startHeadless(AuthSession().apply { setEmail("passkey@example.com"); setDeliveryChannel("EMAIL") }) { responses += it as OtplessResponse } } }
        return await { responses.getOrNull(seen) }
    }

    @Test
    fun aPasskeyIsRegisteredThenSignsInAndACancelIsMapped() {
        ready()
        StandInCredentialProvider.userCancels = true
        val cancelled = passkey()
        assertEquals(9005, cancelled.statusCode)
        assertTrue(cancelled.response!!.getString("errorMessage").startsWith("TYPE_USER_CANCELED:"))

        StandInCredentialProvider.userCancels = false
        assertEquals("passkey@example.com", passkey().identity()) // registered
        assertEquals("passkey@example.com", passkey().identity()) // signed in with it

        StandInCredentialProvider.userCancels = true
        // A cancel after a passkey exists maps the same way.
        assertEquals(9005, passkey().statusCode)
    }
}
