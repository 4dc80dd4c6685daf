package app.passkey

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth.AuthSession
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.onetap.R
import app.onetap.dialog.VerifiedNumberDialog
import app.onetap.model.AuthConfig
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OneTapSheetTest : SignInTestBase() {
    /**
     * Identifier, contact and uuid are all derived from the identity string, so rows and
     * verification can be matched by it.
     */
    private fun bind(vararg identities: Pair<String, String>) {
        server.deviceBindIdentities = JSONArray(identities.map { (identity, type) ->
            JSONObject().put("identity", identity).put("identifier", "id-$identity").put("type", type).put("contact", identity).put("uuid", "u-$identity")
        })
    }

    private fun ready() {
        init()
        next()
    }

    /**
     * Returns startOneTap's Boolean, which the tests read as whether a flow started.
     */
    private fun startOneTap(config: AuthConfig = AuthConfig()) = runBlocking { LongclawManager.startOneTap(config) }

    /** Starts one-tap with two identities and returns the sheet once it is shown (after the dialog-shown response). */
    private fun sheet(): VerifiedNumberDialog {
        bind("919876543210" to "MOBILE", "user@example.com" to "EMAIL")
        // With an empty secondTitle the title view is expected to show firstTitle alone.
        server.terms = JSONObject().put("firstTitle", "Continue as").put("secondTitle", "").put("consentText", "I agree to the terms")
            .put("link", "https://terms.example/")
        ready()
        assertTrue(startOneTap())
        // The response carrying actionType 21001 must arrive before the dialog is looked up by
        // tag.
        assertEquals("21001", next().response!!.getString("actionType"))
        return activity.supportFragmentManager.findFragmentByTag("onetap_dialog") as VerifiedNumberDialog
    }

    /**
     * Robolectric does not lay out the list by itself, so it is measured at 1000 px wide and laid
     * out to its measured height, which creates the child rows getChildAt reads.
     */
    private fun VerifiedNumberDialog.rows(): RecyclerView = requireView().findViewById<RecyclerView>(R.id.otpless_verified_number_rv)!!.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1000, measuredHeight)
    }

    private fun VerifiedNumberDialog.text(id: Int) = requireView().findViewById<TextView>(id)!!

    @Test
    fun twoIdentitiesShowTheSheetWithBothAndTheTerms() {
        val sheet = sheet()
        val rows = sheet.rows()
        assertEquals(2, rows.adapter!!.itemCount)
        // Row 1 holds the email, so rows follow the bound order; the first child of a row is its
        // text view.
        assertEquals("user@example.com", (rows.getChildAt(1) as android.view.ViewGroup).getChildAt(0).let { it as TextView }.text.toString())
        assertEquals("I agree to the terms", sheet.text(R.id.otpless_tnc_text).text.toString())
        assertEquals("Continue as", sheet.text(R.id.otpless_title_tv).text.toString())
    }

    @Test
    fun pickingARowMarksItAndVerifiesThatContact() {
        val sheet = sheet()
        val before = responses.size
        // Clicking row 0, the phone, yields a response at once and disables the different-number
        // link while verification runs.
        sheet.rows().getChildAt(0).performClick()
        assertEquals("21000", responses[before].response!!.getString("actionType"))
        assertFalse(sheet.text(R.id.otpless_use_different_tv).isEnabled)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.otpless_login_you_in), sheet.text(R.id.otpless_title_tv).text.toString())
        val signedIn = await { responses.firstOrNull { it.responseType == ResponseType.ONETAP } }
        assertEquals("919876543210", signedIn.response!!.getJSONArray("identities").getJSONObject(0).getString("identityValue"))
    }

    @Test
    fun useADifferentNumberCancelsWithoutVerifying() {
        val sheet = sheet()
        sheet.text(R.id.otpless_use_different_tv).performClick()
        assertEquals("12001", next().response!!.getString("errorCode"))
        // The dismissal runs as a fragment transaction, so the looper must idle before the tag
        // lookup returns null.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("onetap_dialog"))
        assertFalse(responses.any { it.responseType == ResponseType.ONETAP })
    }

    @Test
    fun theSheetClosesWithoutAnSdkAndARotationIsNoCancel() {
        // close ends the SDK while the sheet is still up; dismissing it afterwards must still
        // remove it.
        sheet().also { LongclawManager.close() }.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("onetap_dialog"))

        sheet()
        val before = responses.size
        // recreate destroys and rebuilds the activity with the sheet attached; no response after
        // it may be the 12001 cancel.
        activity.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(responses.drop(before).any { it.response?.optString("errorCode") == "12001" })
    }

    @Test
    fun oneIdentityWithoutDiscoveryUiVerifiesAtOnceAndNoneStartsNothing() {
        ready()
        // With no bound identities nothing starts, and the outcome is reported as an event whose
        // parameters are exactly result false.
        assertFalse(startOneTap())
        await { server.events.firstOrNull { it["event_name"] == "native_onetap_start_foreground" && it["event_params"] == """{"result":false}""" } }

        bind("919876543210" to "MOBILE")
        server.identityDiscoveryUiDisabled = true
        ready()
        assertTrue(startOneTap())
        assertEquals(ResponseType.ONETAP, await { responses.firstOrNull { it.responseType == ResponseType.ONETAP } }.responseType)
        assertNull(activity.supportFragmentManager.findFragmentByTag("onetap_dialog"))
    }

    @Test
    fun aConfigWithAnOtpVerifiesIt() {
        bind("919876543210" to "MOBILE")
        ready()
        // A headless phone initiate makes the server send an OTP, which the one-tap config then
        // carries.
        runBlocking { LongclawManager.startHeadless(AuthSession().apply { setPhoneNumber("9876543210", "+91"); setOtpLength("6") }) { responses += it as OtplessResponse } }
        next()
        startOneTap(AuthConfig(identity = "919876543210", otp = server.otpSentTo("919876543210")!!))
        assertEquals(ResponseType.ONETAP, next().responseType)
    }

    @Test
    fun theTermsTextOpensTheLinkOrToastsWhenNothingCan() {
        val sheet = sheet()
        sheet.text(R.id.otpless_tnc_text).performClick()
        // Robolectric records the started activity without resolving it, so the link's data string
        // can be read back.
        assertEquals("https://terms.example/", shadowOf(activity).nextStartedActivity.dataString)

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // leads the sheet to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        sheet.text(R.id.otpless_tnc_text).performClick()
        assertEquals("Sorry! could not open the link", ShadowToast.getTextOfLatestToast())
    }
}
