/*
 * Distinguishes default authentication from one-tap authentication, which carries an auth config
 * and optional request data.
 */
package app.passkey

import app.auth.OnetapRequestData
import app.onetap.model.AuthConfig

sealed class AuthType {
    object DefaultAuthType : AuthType()

    data class OnetapAuthType(
        val authConfig: AuthConfig,
        val onetapRequestData: OnetapRequestData?
    ) : AuthType()
}
