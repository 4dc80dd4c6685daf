/*
 * The ways a user can be reached or identified when signing in.
 */
package app.auth

enum class AuthenticationMedium { PHONE, EMAIL, OAUTH }
