/*
 * Stand-in for the device's credential provider (a password manager), which can't be had here. androidx.credentials
 * finds it as it finds a real one, by the CREDENTIAL_PROVIDER_KEY meta-data in the manifest. It keeps one EC P-256
 * key per passkey it creates and signs sign-in challenges with it (WebAuthn, ES256); while userCancels is set,
 * the user dismisses its prompt.
 */
package credentialprovider

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.json.JSONObject

class StandInCredentialProvider(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute {
        if (userCancels) return@execute callback.onError(CreateCredentialCancellationException("The user dismissed the prompt"))
        val options = JSONObject((request as CreatePublicKeyCredentialRequest).requestJson)
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val id = encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
        keys[id] = key
        val response = JSONObject().put("clientDataJSON", encode(clientData("webauthn.create", options.getString("challenge"))))
            .put("publicKey", encode(key.public.encoded)).put("publicKeyAlgorithm", -7)
        callback.onResult(CreatePublicKeyCredentialResponse(credential(id, response)))
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = executor.execute {
        if (userCancels) return@execute callback.onError(GetCredentialCancellationException("The user dismissed the prompt"))
        val options = JSONObject(request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().first().requestJson)
        val allowed = options.optJSONArray("allowCredentials")
        // Only a passkey named in allowCredentials is found: where a WebAuthn authenticator would
        // offer discoverable passkeys for an empty or absent list, here the answer is
        // NoCredentialException.
        val id = (0 until (allowed?.length() ?: 0)).map { allowed!!.getJSONObject(it).getString("id") }.firstOrNull { keys.containsKey(it) }
            ?: return@execute callback.onError(NoCredentialException("No passkey for this account"))
        val clientData = clientData("webauthn.get", options.getString("challenge"))
        val authenticatorData = sha256(options.getString("rpId").toByteArray()) + byteArrayOf(0x05, 0, 0, 0, 1)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.getValue(id).private)
            update(authenticatorData + sha256(clientData))
            sign()
        }
        val response = JSONObject().put("clientDataJSON", encode(clientData)).put("authenticatorData", encode(authenticatorData))
            .put("signature", encode(signature))
        callback.onResult(GetCredentialResponse(PublicKeyCredential(credential(id, response))))
    }

    /**
     * Clears nothing and always reports success.
     */
    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /**
     * The origin carries the package name, where Android puts a hash of the app's signing
     * certificate after android:apk-key-hash:.
     */
    private fun clientData(type: String, challenge: String) =
        JSONObject().put("type", type).put("challenge", challenge).put("origin", "android:apk-key-hash:${context.packageName}").toString().toByteArray()

    private fun credential(id: String, response: JSONObject) =
        JSONObject().put("id", id).put("rawId", id).put("type", "public-key").put("response", response).toString()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private val keys = ConcurrentHashMap<String, KeyPair>()

        @Volatile
        var userCancels = false
    }
}
