package app.passkey

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.auth.AuthSession
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.network.ApiClient
import authserver.AuthStandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class HeadlessSignInTest : SignInTestBase() {
    /**
     * Each call builds a fresh AuthSession, so nothing set for an earlier step carries over; it
     * returns the first response added after the call.
     */
    private fun headless(session: AuthSession.() -> Unit): OtplessResponse {
        runBlocking { LongclawManager.startHeadless(AuthSession().apply(session)) { responses += it as OtplessResponse } }
        return next()
    }

    private fun signIn(identity: String, session: AuthSession.() -> Unit, withOtp: AuthSession.(String) -> Unit) {
        init()
        next()
        // Delivery channel and OTP length are added to whatever identity the caller's builder set.
        val initiated = headless { session(); setDeliveryChannel("SMS"); setOtpLength("6") }
        assertEquals(ResponseType.INITIATE, initiated.responseType)
        assertEquals(initiated.response.toString(), 200, initiated.statusCode)
        assertEquals("OTP", initiated.response!!.getString("authType"))
        // After a successful initiate the manager holds a non-empty token.
        assertTrue(LongclawManager.token.isNotEmpty())

        // Picks a code that cannot match: 000000, or 111111 when the server happened to send
        // 000000.
        val wrong = headless { withOtp("000000".takeIf { it != server.otpSentTo(identity) } ?: "111111") }
        assertEquals(400, wrong.statusCode)
        assertEquals("7118", wrong.response!!.getString("errorCode"))

        // The code the server recorded for this identity; !! fails the test if none was sent.
        val signedIn = headless { withOtp(server.otpSentTo(identity)!!) }
        assertEquals(ResponseType.ONETAP, signedIn.responseType)
        assertEquals(identity, signedIn.response!!.getJSONArray("identities").getJSONObject(0).getString("identityValue"))
    }

    @Test
    fun initSdkLoadsTheConfigAndIsReadyButABlankAppIdChangesNothing() {
        // A single-space app id leaves sdk null.
        runBlocking { LongclawManager.initSdk(" ", activity) { responses += it as OtplessResponse } }
        assertNull(LongclawManager.sdk)

        init()
        assertEquals(ResponseType.SDK_READY, next().responseType)
        assertTrue(LongclawManager.isReady)
        // After init the manager holds the state the server issued.
        assertEquals(server.state, LongclawManager.state)
        // Shadow.extract reaches Robolectric's BiometricManager shadow, so the provider's answer
        // can be flipped without hardware.
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(false) // a device without biometric hardware
        assertFalse(LongclawManager.platformInfoProvider.isBiometricAvailable())
        biometrics.setCanAuthenticate(true)
        assertTrue(LongclawManager.platformInfoProvider.isBiometricAvailable())
        assertEquals("PHONE", LongclawManager.mobileInputName)
        assertEquals("EMAIL", LongclawManager.emailInputName)
        // The init event reaches the events endpoint asynchronously, hence the wait.
        await { server.events.firstOrNull { it["event_name"] == "native_init_headless" } }
    }

    @Test
    fun phoneSignInWithTheIssuedOtp() = signIn("919876543210", { setPhoneNumber("9876543210", "+91") }) {
        setPhoneNumber("9876543210", "+91"); setOtp(it)
    }

    @Test
    fun emailSignInWithTheIssuedOtp() = signIn("user@example.com", { setEmail("user@example.com") }) {
        setEmail("user@example.com"); setOtp(it)
    }

    @Test
    fun anInvalidPhoneIsRefusedNamingThePhone() {
        init()
        next()
        val refused = headless { setPhoneNumber("12", "+91"); setDeliveryChannel("SMS") }
        assertEquals(4000, refused.statusCode)
        assertEquals("Please enter a valid phone number", refused.response!!.getJSONObject("details").getString("phone"))
    }

    @Test
    fun startAuthRefusesAnInactiveChannelAndAnSdkWithoutState() {
        init()
        next()
        val inactive = headless { setOAuthChannel(app.auth.ChannelKind.FACEBOOK_SDK) }
        assertEquals(4003, inactive.statusCode)
        // With state emptied, a headless call is expected to fail instead of initiating.
        LongclawManager.state = ""
        assertEquals(ResponseType.FAILED, headless { setEmail("user@example.com") }.responseType)
    }

    @Test
    fun aRedirectCodeIsVerifiedEvenBeforeTheSdkIsReadyAndItsUidKept() {
        // The code is issued before the server goes offline, so the redirect still carries a valid
        // code.
        val code = server.issueCode("919876543210")
        server.offline = true
        init()
        assertEquals(ResponseType.FAILED, next().responseType) // no config: not ready
        runBlocking { LongclawManager.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("otpless.appid1://otpless?code=$code"))) }
        assertFalse(LongclawManager.isReady)

        server.offline = false
        init()
        // The ONETAP for the earlier redirect only appears once a second init succeeds with the
        // server back online.
        await { responses.firstOrNull { it.responseType == ResponseType.ONETAP } }
        val uid = LongclawManager.uid!!
        assertTrue(uid.startsWith("uid-"))

        // Closing and emptying state stand for a later app start; a new init must still report the
        // same uid.
        LongclawManager.close()
        LongclawManager.state = ""
        init()
        assertEquals(uid, LongclawManager.uid)
    }

    @Test
    fun resetClearsTheTokensAndCloseEndsTheDelegate() {
        init()
        next()
        headless { setPhoneNumber("9876543210", "+91"); setDeliveryChannel("SMS"); setOtpLength("6") }
        assertTrue(LongclawManager.token.isNotEmpty() && LongclawManager.asId.isNotEmpty())
        LongclawManager.reset()
        assertEquals("", LongclawManager.token)
        assertEquals("", LongclawManager.asId)

        LongclawManager.close()
        assertNull(LongclawManager.sdk)
        // After close, a headless call must add nothing, even once queued main-looper work has
        // run.
        runBlocking { LongclawManager.startHeadless(AuthSession().apply { setEmail("user@example.com") }) { responses += it as OtplessResponse } }
        val before = responses.size
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, responses.size)
    }
}
