/*
 * Holds the state of one authentication attempt and turns it into request payloads. The
 * setPhoneNumber, setEmail and setOAuthChannel setters choose the authentication medium and clear
 * the identifiers of the other media. The remaining setters add OTP, transaction and delivery
 * details. Validation members check the phone and email values before submission. toJson and
 * buildParams then serialize the collected fields, and one-tap data takes precedence in toJson.
 */
package app.auth

import app.contact.ContactType
import app.passkey.LongclawManager
import app.util.Logger
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.json.JSONObject

class AuthSession {

    /**
     * Stays uninitialized until one of the three medium setters runs. toJson checks isInitialized
     * before reading it, because reading it earlier throws.
     */
    lateinit var authenticationMedium: AuthenticationMedium
        private set
    var phoneNumber: String? = null
        private set
    var email: String? = null
        private set
    var otp: String? = null
        private set
    var channelType: ChannelKind? = null
        private set
    var countryCode: String? = null
        private set
    var extras: Map<*, *>? = null
    var expiry: String? = null
        private set
    var transactionId: String? = null
        private set
    var intelligenceRequested: Boolean = false
    var onetapData: OnetapRequestData? = null
        private set
    var deliveryChannel: String? = null
        private set
    var otpLength: String? = null
        private set

    var code: String? = null
    var locale: String? = null

    /**
     * Always contains otp, which is empty when unset. The let block ends in an assignment and so
     * yields Unit, which means the email branch runs only when phoneNumber is null. For country
     * code +91 and number 9876543210, selectedCountryCode is 91 and value is 919876543210.
     */
    val buildParams: Map<String, String>
        get() = hashMapOf<String, String>().apply {
            put("otp", otp ?: "")
            phoneNumber?.let {
                put("mobile", it)
                put("selectedCountryCode", countryCode?.removePrefix("+") ?: "")
                this["value"] = "${countryCode?.removePrefix("+") ?: ""}$phoneNumber"
            } ?: put("email", email ?: "").also {
                put("value", email ?: "")
            }
        }

    val hasOtp: Boolean
        get() = otp != null

    /**
     * True when any one of the server-supplied delivery channel, expiry or OTP length is
     * non-blank, or when the session carries a one-tap identity or an OAuth channel, which are
     * started rather than submitted with an OTP.
     */
    fun hasIdentifier(): Boolean {
        return onetapData != null || channelType != null ||
                !deliveryChannel.isNullOrBlank() ||
                !expiry.isNullOrBlank() ||
                !otpLength.isNullOrBlank()
    }

    fun hasEmail(): Boolean {
        return email != null
    }

    /**
     * Requires a non-blank email that matches a loose pattern with no dot required after the at
     * sign, so a@b passes while ab.com fails.
     */
    fun isValidEmail(): Boolean {
        return email?.isNotBlank() == true && Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$").matches(
            input = email ?: ""
        )
    }

    fun hasNoOtp(): Boolean {
        return otp == null
    }

    /**
     * True when both phone number and country code are set, or when one-tap data carries a phone
     * contact.
     */
    val isPhoneVerified: Boolean
        get() = (phoneNumber == null || countryCode == null).not() || onetapData?.verifiedContact?.type == ContactType.PHONE

    /**
     * WhatsApp and Truecaller channels count as ready even when no phone number is set.
     */
    val isReadyToSubmit: Boolean
        get() = (phoneNumber != null && countryCode != null) ||
                channelType == ChannelKind.TRUECALLER ||
                channelType == ChannelKind.WHATSAPP

    /**
     * Strips the plus from the country code and maps the calling code to a region with
     * libphonenumber, for example 91 to IN. It then parses and validates the number. A parse
     * failure is logged and yields false.
     */
    fun isValidPhone(): Boolean {
        val util: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        if (phoneNumber.isNullOrBlank().not() && countryCode.isNullOrBlank().not()) {
            try {
                return util.isValidNumber(
                    util.parse(phoneNumber, (countryCode?.removePrefix("+")?.toInt() ?: 91).let {
                        util.getRegionCodeForCountryCode(it)
                    })
                )
            } catch (e: NumberParseException) {
                Logger.logException(e)
            }
        }
        return false
    }

    fun toJson(): JSONObject {
        // One-tap data takes precedence. The payload then holds only channel, BUTTON type, a
        // non-empty tid and the intelligence flag, and the method returns before the
        // medium-specific and common fields are added.
        onetapData?.let {
            val json = JSONObject()
            when (it.verifiedContact.type) {
                ContactType.PHONE -> {
                    json.put(
                        "channel",
                        LongclawManager.mobileInputName
                    )
                }

                ContactType.EMAIL -> {
                    json.put(
                        "channel",
                        LongclawManager.emailInputName
                    )
                }

                else -> {}
            }
            json.put("type", "BUTTON")
            transactionId?.let { tid ->
                if (tid.isNotEmpty()) {
                    json.put("tid", tid)
                }
            }
            if (intelligenceRequested) {
                json.put("isIntelligenceRequested", "true")
            }
            return json
        }
        val json = JSONObject()
        if (this::authenticationMedium.isInitialized) {
            when (authenticationMedium) {
                AuthenticationMedium.PHONE -> {
                    json.put("countryCode", countryCode)
                    // For country code +91 and number 9876543210, mobile is sent as 919876543210.
                    json.put("mobile", "${countryCode?.removePrefix("+")}$phoneNumber")
                    json.put("identifierType", "MOBILE")
                    json.put("type", "INPUT")
                    json.put(
                        "channel",
                        LongclawManager.mobileInputName
                    )
                }

                AuthenticationMedium.EMAIL -> {
                    email?.let { theEmail ->
                        json.put("email", theEmail)
                        json.put("value", theEmail)

                    }
                    json.put("identifierType", "EMAIL")
                    json.put("type", "INPUT")
                    json.put(
                        "channel",
                        LongclawManager.emailInputName
                    )
                }

                AuthenticationMedium.OAUTH -> {
                    channelType?.let { ct ->
                        json.put("channel", ct.channelName())
                    }
                    json.put("type", "BUTTON")
                    json.put("value", "")
                    // The identifierType is MOBILE for WhatsApp and Truecaller and EMAIL for every
                    // other OAuth channel.
                    json.put(
                        "identifierType", when (channelType) {
                            ChannelKind.WHATSAPP, ChannelKind.TRUECALLER -> "MOBILE"
                            else -> "EMAIL"
                        }
                    )
                }

                else -> {}
            }
        }

        // Common fields are added only when non-null, after the medium-specific ones. On this path
        // tid is added even when it is empty, unlike the one-tap path.
        otp?.let { json.put("otp", it) }
        code?.let { json.put("code", it) }
        otpLength?.let { json.put("otpLength", it) }
        expiry?.let { json.put("expiry", it) }
        deliveryChannel?.let { json.put("deliveryChannel", it) }
        locale?.let { json.put("locale", it) }
        transactionId?.let { json.put("tid", it) }
        if (intelligenceRequested) {
            json.put("isIntelligenceRequested", "true")
        }
        return json
    }

    /**
     * Switches to OAuth and clears phone and email. countryCode is left as it was.
     */
    fun setOAuthChannel(channelType: ChannelKind) {
        this.channelType = channelType
        this.authenticationMedium = AuthenticationMedium.OAUTH
        this.phoneNumber = null
        this.email = null
    }

    fun setDeliveryChannel(deliveryChannel: String) {
        this.deliveryChannel = deliveryChannel
    }

    fun setEmail(email: String) {
        this.email = email
        this.authenticationMedium = AuthenticationMedium.EMAIL
        this.phoneNumber = null
        this.channelType = null
    }

    fun setExpiry(expiry: String) {
        this.expiry = expiry
    }

    fun setOnetapData(onetapData: OnetapRequestData?) {
        this.onetapData = onetapData
    }

    fun setOtp(otp: String) {
        this.otp = otp
    }

    fun setOtpLength(otpLength: String) {
        this.otpLength = otpLength
    }

    /**
     * Switches to phone and clears email and channelType, so only one medium's identifier stays
     * set.
     */
    fun setPhoneNumber(number: String, countryCode: String) {
        this.phoneNumber = number
        this.countryCode = countryCode
        this.authenticationMedium = AuthenticationMedium.PHONE
        this.channelType = null
        this.email = null
    }

    /**
     * Stores the argument as transactionId, which both toJson paths send as tid.
     */
    fun setTransactionId(transactionId: String) {
        this.transactionId = transactionId
    }

    /**
     * Maps only "6" and "4" to numbers. Anything else, including null, gives -1, which
     * initiateSuccess treats as having no OTP length.
     */
    val otpLengthInt: Int
        get() = when (otpLength) {
            "6" -> 6
            "4" -> 4
            else -> -1
        }
}
