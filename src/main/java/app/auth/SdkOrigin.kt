/*
 * Names the SDK's two origins, CLIENT and OTPLESS, and derives lowercase prefixed names from them.
 */
package app.auth

/**
 * Enumeration of the origins for the SDK.
 */
 enum class SdkOrigin {
    CLIENT, OTPLESS;


    override fun toString(): String {
        return when (this) {
            CLIENT -> "CLIENT"
            OTPLESS -> "OTPLESS"
        }
    }

    companion object {
        fun toNativeName(origin: SdkOrigin): String {
            // CLIENT becomes native_cle_client.
            return "native_cle_$origin".lowercase()
        }
    }

}
