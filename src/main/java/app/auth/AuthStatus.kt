/*
 * Lists the three stages of an authentication attempt and turns each stage into a lowercase name
 * prefixed with native_cle_.
 */
package app.auth

/**
 * An enum class representing the different authentication statuses.
 *
 * AUTH_INITIATED: Represents the status where the authentication process has been initiated.
 * AUTH_SUCCESS: Represents the status where the authentication process was successful.
 * AUTH_FAILED: Represents the status where the authentication process failed.
 */
enum class AuthStatus {
    AUTH_INITIATED, AUTH_SUCCESS, AUTH_FAILED;

    override fun toString(): String {
        return when (this) {
            AUTH_INITIATED -> "AUTH_INITIATED"
            AUTH_SUCCESS -> "AUTH_SUCCESS"
            AUTH_FAILED -> "AUTH_FAILED"
        }
    }

    companion object {
        fun toNativeName(status: AuthStatus): String {
            // Interpolates the constant's name from toString, then lowercases the whole string, so
            // AUTH_FAILED becomes native_cle_auth_failed.
            return "native_cle_$status".lowercase()
        }
    }
}
