package app.passkey

import android.content.Intent
import app.auth.AuthSession
import app.auth.AuthStatus
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.auth.SdkOrigin
import app.onetap.model.AuthConfig
import app.session.SecureStorage
import app.session.SessionManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import network.HttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoReadSessionEventsTest : SignInTestBase() {
    /**
     * The server lives in a lazy companion that outlives each test instance, so the three-token
     * answer narrowed by the session test is put back after every test.
     */
    @After
    fun restoreServer() {
        server.sessionTokens = listOf("sessionToken", "refreshToken", "sessionTokenJWT")
    }

    /**
     * Initialises the SDK and consumes its first response, so later next() and getOrNull(seen)
     * lookups begin after it.
     */
    private fun ready() {
        init()
        next()
    }

    /** A phone sign-in that asks for OTP auto-read; it starts the listeners on the main looper, so it runs beside it. */
    private fun startAutoRead() {
        // Index of the first response this call may add; responses from earlier steps, including a
        // previous auto-read, are skipped.
        val seen = responses.size
        // The thread is never joined; the test only waits for INITIATE, so the headless call may
        // still be running when the SMS arrives.
        thread {
            runBlocking {
                LongclawManager.startHeadless(AuthSession().apply {
                    setPhoneNumber("9876543210", "+91"); setDeliveryChannel("SMS"); setOtpLength("6"); intelligenceRequested = true
                }) { responses += it as OtplessResponse }
            }
        }
        assertEquals(ResponseType.INITIATE, await { responses.getOrNull(seen) }.responseType)
    }

    /** Play services delivers an SMS that the SMS Retriever matched to this app. */
    private fun sms(statusCode: Int, message: String = "") {
        // Granting SEND_PERMISSION lets a receiver that requires that permission still get the
        // broadcast under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // The Status wraps the given result code; for a non-success code the message defaults to
        // an empty string.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        )
    }

    /** The first event of [name] whose parameters contain [text] (the server keeps every test's events). */
    private fun event(name: String, text: String = "") =
        await { server.events.firstOrNull { it["event_name"] == name && it["event_params"]!!.contains(text) } }

    @Test
    fun theFirstAutoReadOtpAnswersLaterOnesAreIgnoredAndAFailureIsReported() {
        ready()
        startAutoRead()
        // The expected otp is the six digits alone, without the prefix or the trailing words.
        sms(CommonStatusCodes.SUCCESS, "<#> 123456 is your code")
        assertEquals("123456", await { responses.firstOrNull { it.responseType == ResponseType.OTP_AUTO_READ } }.response!!.getString("otp"))
        // A second code on the same auto-read must not produce another OTP_AUTO_READ response.
        sms(CommonStatusCodes.SUCCESS, "<#> 654321 is your code")
        // The ignored SMS yields no response to wait for, so the wait keys on the success event
        // instead; takeIf returns responses only once that event exists.
        await { responses.takeIf { server.events.any { it["event_name"] == "native_sms_otp_autoread_success" } } }
        assertEquals(1, responses.count { it.responseType == ResponseType.OTP_AUTO_READ })

        // A second auto-read gets the TIMEOUT status; the failure shows only as a server event,
        // matched by its message text.
        startAutoRead()
        sms(CommonStatusCodes.TIMEOUT)
        event("native_sms_otp_autoread_unknown_error", "SMS retrieval timed out")
    }

    @Test
    fun aOneTapFlowThatKeepsResponsesSubmitsTheAutoReadOtp() {
        // The device-bind lookup returns this single identity, the same one the one-tap config
        // below names.
        server.deviceBindIdentities = JSONArray().put(JSONObject().put("identity", "919876543210").put("identifier", "id-1").put("type", "MOBILE"))
        ready()
        startAutoRead()
        // With forwardResponses false the test expects one-tap to take the auto-read OTP, so only
        // a ONETAP response reaches the callback.
        runBlocking { LongclawManager.startOneTap(AuthConfig(identity = "919876543210", forwardResponses = false)) }
        // The SMS carries the code the server actually sent, so verification can succeed.
        sms(CommonStatusCodes.SUCCESS, "<#> ${server.otpSentTo("919876543210")} is your code")
        assertEquals(ResponseType.ONETAP, await { responses.firstOrNull { it.responseType == ResponseType.ONETAP } }.responseType)
        assertTrue(responses.none { it.responseType == ResponseType.OTP_AUTO_READ })
    }

    /** The session store of the app, with fresh storage, no loop running, and its waits on a test clock. */
    private fun sessionStore(dispatcher: TestDispatcher): SessionManager {
        // The private fields are set by reflection; a running session loop is cancelled first so
        // it stops using the old scope.
        val store = SessionManager.getStore()
        fun field(name: String) = SessionManager::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("sessionLoopJob").get(store) as Job?)?.cancel()
        // Fresh storage drops any session an earlier test kept, which would otherwise decide the
        // getSessionInfo checks below.
        field("secureStorage").set(store, SecureStorage(RuntimeEnvironment.getApplication()))
        // SupervisorJob keeps one failing child from cancelling the scope; the test dispatcher
        // runs delays only when its scheduler is advanced.
        field("scope").set(store, CoroutineScope(dispatcher + SupervisorJob()))
        return store
    }

    private fun signInByRedirect() {
        // Counts responses first so the wait below picks the one this redirect produces.
        val seen = responses.size
        // The deep link carries a freshly issued code, delivered as an app receives it through
        // onNewIntent.
        runBlocking { LongclawManager.onNewIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("otpless.appid1://otpless?code=${server.issueCode("919876543210")}"))) }
        assertEquals(ResponseType.ONETAP, await { responses.getOrNull(seen) }.responseType)
    }

    @Test
    fun aSignInsSessionIsKeptAndRefreshedUntilACallSucceeds() {
        // HttpClient has its own base URL, separate from the ApiClient URLs set in setUp, so it is
        // pointed at the server here too.
        HttpClient.baseUrl = server.url()
        val dispatcher = StandardTestDispatcher()
        val store = sessionStore(dispatcher)
        ready()
        // From here the server answers sign-ins with two tokens only.
        server.sessionTokens = listOf("sessionToken", "refreshToken")
        signInByRedirect()
        assertNull(store.getSessionInfo()) // a sessionInfo without its JWT is not kept

        server.sessionTokens = listOf("sessionToken", "refreshToken", "sessionTokenJWT")
        // The first refresh call fails, so the loop must retry before any refresh reaches
        // refreshedSessions.
        server.failingRefreshes = 1
        signInByRedirect()
        val kept = store.getSessionInfo()!!
        // Each round runs all pending virtual-time work, then checks whether the server saw a
        // refresh; the refreshed token must be the kept one.
        val refreshed = await { dispatcher.scheduler.advanceUntilIdle(); server.refreshedSessions.lastOrNull() }
        assertEquals(kept.sessionToken, refreshed)
        // The dispatcher's clock starts at zero and moves only in advanceUntilIdle, so currentTime
        // is the total virtual delay the loop waited.
        assertEquals(6 * 60 * 1000L, dispatcher.scheduler.currentTime) // one failed call, then a success, three minutes apart
    }

    @Test
    fun reportedTrackedCommittedAndApiEventsReachTheEventsEndpoint() {
        ready()
        // A client-origin report is expected as native_cle_auth_success, with providerType
        // native_cle_client and the given map under providerInfo.
        LongclawManager.reportEvent(AuthStatus.AUTH_SUCCESS, true, SdkOrigin.CLIENT, mapOf("provider" to "sms"))
        LongclawManager.trackEvent("native_custom_event", JSONObject().put("screen", "login"))
        // Committing a response with an idToken feeds the merchant-commit event looked up by that
        // id below.
        LongclawManager.registerCallbacks(OtplessResponse(ResponseType.ONETAP, JSONObject().put("idToken", "id-1"), 200))
        // An email call with a made-up OTP is refused with 400, which produces the API-error event
        // checked last.
        runBlocking { LongclawManager.startHeadless(AuthSession().apply { setEmail("user@example.com"); setOtp("000000") }) { responses += it as OtplessResponse } }

        val reported = JSONObject(event("native_cle_auth_success", "sms")["event_params"]!!)
        assertEquals("native_cle_client", reported.getString("providerType"))
        assertEquals("sms", reported.getJSONObject("providerInfo").getString("provider"))
        assertEquals("login", JSONObject(event("native_custom_event", "login")["event_params"]!!).getString("screen"))
        event("native_headless_merchant_commit", "id-1")
        // The stored parameters hold the endpoint path with its slash escaped as \/, followed by
        // the server's state.
        val apiError = JSONObject(event("native_api_response_error", "otp\\/${server.state}")["event_params"]!!)
        assertEquals(400, apiError.getInt("status_code"))
        assertTrue(apiError.getString("which_api").startsWith("/v3/lp/user/transaction/otp/"))
    }
}
