/*
 * Builds the SDK's response objects, each pairing a response type with a JSON body and a status
 * code. The companion factory has one method per kind of response: initiate errors and successes,
 * verify results and timeouts, automatic-flow actions, termination and SDK readiness. Most bodies
 * carry either errorCode and errorMessage or an action code. Some read the current session id from
 * SdkCore as tsId. invalidRequest also uses an AuthSession's validation members to explain which
 * values are wrong.
 */
package app.auth

import app.passkey.SdkCore
import app.util.ResponseBuilder
import org.json.JSONObject

/**
 * A class representing the response from the SDK.
 *
 * @property responseType The type of the response.
 * @property response The response data.
 * @property statusCode The status code of the response.
 */
data class OtplessResponse(
    val responseType: ResponseType,
    val response: JSONObject?,
    val statusCode: Int?
) {
    /**
     * A factory for creating SDK responses.
     */
    companion object ResponseFactory {

        /**
         * Built once when the companion is first initialized, so its tsId is the session id at
         * that moment. Every failure() call returns this same instance and JSON object.
         */
        private val failure = OtplessResponse(
            ResponseType.FAILED,
            JSONObject().run {
                put("errorCode", "5003")
                put("errorMessage", "Failed to initialize the SDK")
                put(
                    "tsId",
                    SdkCore.getSessionId()
                )
                this
            },
            5003
        )

        /**
         * Creates a response for a two-factor authentication request that is not supported.
         *
         * @return An OtplessResponse object with an error code and message.
         */
        fun twoFactorNotSupported(): OtplessResponse {

            // Status code 4001 mirrors the string error code that ResponseBuilder places in the
            // body.
            return OtplessResponse(
                ResponseType.INITIATE,
                ResponseBuilder.createErrorJson(
                    "4001",
                    "OTPless headless SDK doesn't support 2FA as of now."
                ),
                4001
            )
        }

        /**
         * Creates a response for an inactive channel.
         *
         * @param channel The name of the inactive channel.
         * @return An OtplessResponse object with an error code and message indicating that the channel is incorrect.
         */
        fun inactiveChannel(channel: String): OtplessResponse {
            // The details object names the channel, so channel WHATSAPP yields "WHATSAPP channel
            // is not active..." under channelType. Here errorCode is stored as a number.
            return OtplessResponse(
                ResponseType.INITIATE,
                JSONObject().apply {
                    put("errorCode", 4003)
                    put("errorMessage", "The request channel is incorrect, see details.")
                    put("details", JSONObject().apply {
                        put(
                            "channelType",
                            "$channel channel is not active. Please enable it from the OTPLESS Dashboard"
                        )
                    })

                },
                4003
            )
        }

        /**
         * Creates a response for an invalid request.
         *
         * @param session The AuthSession object representing the current authentication session.
         * @param json An optional JSONObject containing additional error details.
         * @param errorCode The error code for the response.
         * @return An OtplessResponse object with an error code and message indicating that the request values are incorrect.
         */

        fun invalidRequest(
            session: AuthSession?,
            json: JSONObject? = null,
            errorCode: String = "4000"
        ): OtplessResponse {
            // The status code stays 4000 whatever errorCode is passed, so errorCode 4002 still
            // returns status 4000. With no session, the caller's json becomes details; otherwise
            // details are built from the session's validation.
            return OtplessResponse(
                ResponseType.INITIATE,

                ResponseBuilder.createErrorJson(
                    errorCode,
                    "The request values are incorrect, see details.",
                ).apply {
                    if (session == null) {
                        put("details", json)
                    } else {
                        put("details", JSONObject().apply {
                            // The phone message depends on isReadyToSubmit. A WhatsApp or
                            // Truecaller session with no phone number therefore also gets it,
                            // because isValidPhone returns false without a number.
                            if (session.isReadyToSubmit) {
                                if (session.isValidPhone().not()) {
                                    put("phone", "Please enter a valid phone number")
                                }
                            }
                            // Checked only when an email was set, so a session without an email
                            // never gets the email message.
                            if (session.hasEmail()) {
                                if (session.isValidEmail().not()) {
                                    put("email", "Please enter a valid email address")
                                }
                            }

                        })
                    }
                },
                4000
            )
        }

        /**
         * Creates a response for a failed operation.
         *
         * @return An OtplessResponse object indicating that the operation failed.
         */
        fun failure(): OtplessResponse {
            // Returns the shared instance created above rather than building a new response.
            return failure
        }


        /**
         * Creates a response signalling that the SDK is ready.
         *
         * @return An OtplessResponse object indicating that the SDK is ready.
         */
        fun sdkReady(): OtplessResponse {
            // Unlike failure, builds a new object on each call and reads the session id afresh
            // each time.
            return OtplessResponse(
                ResponseType.SDK_READY, JSONObject().apply {
                    put("success", true)
                    put(
                        "tsId",
                        SdkCore.getSessionId()
                    )
                }, 200
            )
        }

        /**
         * Creates a response for an initiate operation that was successful.
         *
         * @param requestId The request ID of the initiate operation.
         * @param channel The channel of the initiate operation.
         * @param authType The authentication type of the initiate operation.
         */
        fun initiateSuccess(
            requestId: String,
            channel: String,
            authType: String,
            deliveryChannel: String?,
            otpLength: Int,
        ): OtplessResponse {
            return OtplessResponse(
                ResponseType.INITIATE,
                JSONObject().run {
                    // requestId, channel and authType are always present. The other keys depend on
                    // the checks below.
                    put("requestId", requestId)
                    put("channel", channel)
                    put("authType", authType)
                    // deliveryChannel is added only when it is non-null and non-blank.
                    if (deliveryChannel.isNullOrBlank().not()) {
                        put("deliveryChannel", deliveryChannel)
                    }
                    // otpLength is added only for OTP or OTP_LINK channels with a known length.
                    // otpLength 6 on channel OTP is included, while -1 from an unrecognized length
                    // is omitted.
                    if (otpLength != -1 &&
                        (channel == "OTP" ||
                        channel == "OTP_LINK")
                    ) {
                        put("otpLength", otpLength)
                    }
                    this
                },
                200
            )
        }


        fun error(
            errorCode: String = "401",
            errorMessage: String = "UnAuthorized request! Please check your appId."
        ): OtplessResponse {
            // The status code is always 401 regardless of errorCode, and the type is always
            // INITIATE.
            return OtplessResponse(
                ResponseType.INITIATE,
                JSONObject().run {
                    put("errorMessage", errorMessage)
                    put("errorCode", errorCode)
                    this
                },
                401
            )
        }

        /**
         * Creates a response for a verify operation.
         *
         * @param statusCode The status code of the verify operation.
         * @param response The response data of the verify operation.
         * @param authType The authentication type of the verify operation.
         * @return An OtplessResponse object of the verify type carrying the given response.
         */
        fun verifySuccess(
            statusCode: Int?,
            response: JSONObject,
            authType: String
        ): OtplessResponse {
            return OtplessResponse(
                ResponseType.VERIFY,
                response.run {
                    put("authType", authType)
                    this
                },
                statusCode
            )
        }

        /**
         * Creates a response for a verify operation that timed out.
         *
         * @return An OtplessResponse object indicating that the verify operation timed out.
         */
        fun verifyTimeout(): OtplessResponse {
            // Status code 9106 equals the error code in the body.
            return OtplessResponse(
                ResponseType.VERIFY,
                JSONObject().apply {
                    put("errorCode", "9106")
                    put("errorMessage", "Transaction timeout")
                },
                9106
            )
        }

        /**
         * Creates a response for a dialog that was shown to the user.
         *
         * @return An OtplessResponse object indicating that a dialog was shown to the user.
         */
        fun dialogShown(): OtplessResponse {
            return OtplessResponse(
                ResponseType.AUTO_FLOW_ACTION,
                JSONObject().run {
                    // Action codes are strings: 21001 for a shown dialog and 21000 for a selected
                    // identity.
                    put("actionType", "21001")
                    put("actionDescription", "Dialog shown to user.")
                    this
                },
                200
            )
        }

        /**
         * Creates a response for a user selecting an identity.
         *
         * @return An OtplessResponse object indicating that a user selected an identity.
         */
        fun identitySelected(): OtplessResponse {
            return OtplessResponse(
                ResponseType.AUTO_FLOW_ACTION,
                JSONObject().run {
                    put("actionType", "21000")
                    put("actionDescription", "User selected the identity.")
                    this
                },
                200
            )
        }

        /**
         * Creates a response for a network failure.
         *
         * @return An OtplessResponse object indicating that a network failure occurred.
         */
        fun networkFailure(): OtplessResponse {
            return OtplessResponse(
                ResponseType.AUTO_FLOW_ACTION,
                JSONObject().run {
                    // Reported as AUTO_FLOW_ACTION with status 400, like userCancelled, rather
                    // than as a terminating response.
                    put("errorCode", "12002")
                    put("errorMessage", "Network failure")
                    this
                },
                400
            )
        }

        /**
         * Creates a response for an authentication termination.
         *
         * @return An OtplessResponse object indicating that an authentication termination occurred.
         */
        fun authTerminated(statusCode: Int, errorCode: String, errorMessage: String) =
            OtplessResponse(
                ResponseType.AUTH_TERMINATED,
                JSONObject().run {
                    // The caller supplies status, code and message, so only the AUTH_TERMINATED
                    // type is fixed here.
                    put("errorCode", errorCode)
                    put("errorMessage", errorMessage)
                    this
                },
                statusCode
            )

        /**
         * Creates a response for a user cancelling verification.
         *
         * @return An OtplessResponse object indicating that a user has cancelled verification.
         */
        fun userCancelled(): OtplessResponse {
            return OtplessResponse(
                ResponseType.AUTO_FLOW_ACTION,
                JSONObject().run {
                    // Error code 12001 sits beside networkFailure's 12002, and both use status
                    // 400.
                    put("errorCode", "12001")
                    put("errorMessage", "User cancelled the verification")
                    this
                },
                400
            )
        }
    }
}
