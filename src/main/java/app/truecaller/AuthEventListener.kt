package app.truecaller

/** Hands the use cases that the verification steps share to whoever runs them (NativeAuthService). */
interface AuthEventListener {
    fun getWebAuthnVerifier(): WebAuthnVerifier
    fun getCleanupUseCase(): CleanupUseCase
    fun getApiService(): ApiService
    fun getStateUseCase(): StateUseCase
}
