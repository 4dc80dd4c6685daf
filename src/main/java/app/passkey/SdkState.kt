/*
 * The two states the library can be in: not ready or ready.
 */
package app.passkey

enum class SdkState { NOT_READY, READY }
