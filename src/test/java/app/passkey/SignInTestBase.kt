package app.passkey

import android.content.Intent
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

/** Runs the library as an app does, against the stand-in server, under Robolectric with a FragmentActivity. */
abstract class SignInTestBase {
    companion object {
        /** One server for the class: the SDK keeps the state that it issued, as an app keeps it across starts. */
        val server by lazy { AuthStandInServer() }
    }

    protected val responses = mutableListOf<OtplessResponse>()
    protected lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        ApiClient.userAuthBaseUrl = server.url()
        ApiClient.eventsUrl = server.url("/events/")
        ApiClient.sekuraBaseUrl = server.url()
        server.deviceBindIdentities = org.json.JSONArray()
        server.terms = null
        server.identityDiscoveryUiDisabled = false
        LongclawManager.close()
        LongclawManager.state = ""
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        LongclawManager.close()
        server.offline = false
    }

    protected fun init() = runBlocking { LongclawManager.initSdk("APPID1", activity) { responses += it as OtplessResponse } }

    protected fun <T> await(found: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("not reached; responses: ${responses.map { it.responseType }}")
    }

    /** Waits for the next response that the app's callback gets. */
    protected fun next(): OtplessResponse {
        val seen = responses.size
        return await { responses.getOrNull(seen) }
    }
}
