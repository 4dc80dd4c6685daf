/*
 * Checks AuthSession's input validation and its JSON and parameter builders, and the shapes that
 * OtplessResponse's factory methods produce, under Robolectric so that org.json and the other
 * Android classes behave as on a device.
 */
package app.auth

import app.contact.ContactType
import app.contact.VerifiedContact
import app.passkey.LongclawManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {
    @Test
    fun validationOfPhonesAndEmails() {
        // Ten digits with +91 pass; five digits, and five digits plus a letter, fail.
        assertTrue(AuthSession().apply { setPhoneNumber("9876543210", "+91") }.isValidPhone())
        assertFalse(AuthSession().apply { setPhoneNumber("98765", "+91") }.isValidPhone())
        assertFalse(AuthSession().apply { setPhoneNumber("98765x", "+91") }.isValidPhone())
        assertTrue(AuthSession().apply { setEmail("a.b@example.com") }.isValidEmail())
        assertFalse(AuthSession().apply { setEmail("a.b@") }.isValidEmail())
        // Setting a phone after an email leaves hasEmail() false, so the later setter replaces the
        // medium rather than adding a second one.
        assertFalse(AuthSession().apply { setEmail("a@b.com"); setPhoneNumber("9876543210", "+91") }.hasEmail())
    }

    @Test
    fun toJsonPerMediumAndForOneTap() {
        // These are shared statics on LongclawManager, and the channel values asserted below match
        // them, so they must be set before any session is turned into JSON.
        LongclawManager.mobileInputName = "PHONE"
        LongclawManager.emailInputName = "EMAIL"
        val phone = AuthSession().apply { setPhoneNumber("9876543210", "+91"); setOtpLength("6"); setDeliveryChannel("SMS") }.toJson()
        // The mobile field joins the country code's digits, without the plus, to the number: +91
        // and 9876543210 give 919876543210.
        assertEquals("919876543210", phone.getString("mobile"))
        assertEquals("MOBILE", phone.getString("identifierType"))
        assertEquals("PHONE", phone.getString("channel"))
        assertEquals("6", phone.getString("otpLength"))
        val email = AuthSession().apply { setEmail("a@b.com"); intelligenceRequested = true }.toJson()
        assertEquals("EMAIL", email.getString("channel"))
        assertEquals("true", email.getString("isIntelligenceRequested"))
        val oauth = AuthSession().apply { setOAuthChannel(ChannelKind.WHATSAPP) }.toJson()
        assertEquals("WHATSAPP", oauth.getString("channel"))
        assertEquals("BUTTON", oauth.getString("type"))
        assertEquals("MOBILE", oauth.getString("identifierType"))
        val contact = VerifiedContact(ContactType.EMAIL, "a@b.com", "id-1", "a@b.com", "u-1")
        // A one-tap session takes its channel from the contact's type and carries the transaction
        // id as tid, with no raw email field.
        val oneTap = AuthSession().apply { setOnetapData(OnetapRequestData(contact, false)); setTransactionId("t-1") }.toJson()
        assertEquals("EMAIL", oneTap.getString("channel"))
        assertEquals("t-1", oneTap.getString("tid"))
        assertFalse(oneTap.has("email"))
    }

    @Test
    fun buildParamsIdentifierAndOtpLength() {
        val phone = AuthSession().apply { setPhoneNumber("9876543210", "+91"); setOtp("123456") }
        // For a phone, buildParams gives the bare number, the country code without its plus and
        // the joined value; an email session with no OTP set still sends otp as an empty string.
        assertEquals(mapOf("otp" to "123456", "mobile" to "9876543210", "selectedCountryCode" to "91", "value" to "919876543210"), phone.buildParams)
        assertEquals(mapOf("otp" to "", "email" to "a@b.com", "value" to "a@b.com"), AuthSession().apply { setEmail("a@b.com") }.buildParams)
        // hasIdentifier is false for a plain phone session and true once an expiry is set.
        assertFalse(phone.hasIdentifier())
        assertTrue(AuthSession().apply { setExpiry("60") }.hasIdentifier())
        // An OTP length of 4 parses to 4, while 5 gives -1, so not every numeric length is
        // accepted.
        assertEquals(4, AuthSession().apply { setOtpLength("4") }.otpLengthInt)
        assertEquals(-1, AuthSession().apply { setOtpLength("5") }.otpLengthInt)
    }

    @Test
    fun responseFactoryShapes() {
        // A one-digit phone yields an INITIATE response whose details name the phone error; an
        // email session's details carry no email key.
        val invalid = OtplessResponse.invalidRequest(AuthSession().apply { setPhoneNumber("1", "+91") })
        assertEquals(ResponseType.INITIATE, invalid.responseType)
        assertEquals("Please enter a valid phone number", invalid.response!!.getJSONObject("details").getString("phone"))
        assertFalse(OtplessResponse.invalidRequest(AuthSession().apply { setEmail("a@b.com") }).response!!.getJSONObject("details").has("email"))
        assertEquals(4003, OtplessResponse.inactiveChannel("WHATSAPP").statusCode)
        // verifySuccess keeps the given authType in its response even with a 400 status and an
        // error code in the body.
        val verified = OtplessResponse.verifySuccess(400, org.json.JSONObject().put("errorCode", "7118"), "OTP")
        assertEquals("OTP", verified.response!!.getString("authType"))
        assertEquals(ResponseType.SDK_READY, OtplessResponse.sdkReady().responseType)
        // userCancelled reports its error code 12001 as a string.
        assertEquals("12001", OtplessResponse.userCancelled().response!!.getString("errorCode"))
    }
}
