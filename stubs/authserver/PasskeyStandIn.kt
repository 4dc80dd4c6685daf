/*
 * The stand-in server's passkeys: it asks for a registration when an identity has none and for a sign-in when
 * it has one, and checks WebAuthn answers against the challenges it issued: a registration keeps the answer's
 * public key (ES256), a sign-in must be signed with it.
 */
package authserver

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands out single-use challenges tied to an identity and returns that identity for a matching
 * answer; unlike a WebAuthn relying party, verify checks only the challenge and ceremony type and,
 * for a sign-in, the credential id and ES256 signature, not the origin, rpIdHash, flags, sign
 * count or attestation.
 */
class PasskeyStandIn {
    private val challenges = ConcurrentHashMap<String, String>()
    private val keys = ConcurrentHashMap<String, Pair<String, PublicKey>>()

    fun request(identity: String): JSONObject {
        val challenge = encode(ByteArray(32).also { SecureRandom().nextBytes(it) })
        challenges[challenge] = identity
        val registered = keys[identity]
        val data = if (registered == null) {
            JSONObject().put("challenge", challenge).put("rp", JSONObject().put("id", RP_ID).put("name", "Sign-in"))
                .put("user", JSONObject().put("id", encode(identity.toByteArray())).put("name", identity).put("displayName", identity))
                .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)))
        } else {
            JSONObject().put("challenge", challenge).put("rpId", RP_ID)
                .put("allowCredentials", JSONArray().put(JSONObject().put("type", "public-key").put("id", registered.first)))
        }
        return JSONObject().put("isRegistration", registered == null).put("data", data.toString())
    }

    /** The identity that the answer proves, or null. */
    fun verify(webauthnData: String): String? {
        val credential = JSONObject(webauthnData)
        val response = credential.getJSONObject("response")
        val clientDataBytes = decode(response.getString("clientDataJSON"))
        val clientData = JSONObject(String(clientDataBytes))
        val identity = challenges.remove(clientData.getString("challenge")) ?: return null
        return when (clientData.getString("type")) {
            "webauthn.create" -> {
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(response.getString("publicKey"))))
                keys[identity] = credential.getString("id") to key
                identity
            }
            "webauthn.get" -> {
                val (id, key) = keys[identity] ?: return null
                val signed = decode(response.getString("authenticatorData")) + MessageDigest.getInstance("SHA-256").digest(clientDataBytes)
                val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(signed) }
                identity.takeIf { id == credential.getString("id") && verifier.verify(decode(response.getString("signature"))) }
            }
            else -> null
        }
    }

    companion object {
        const val RP_ID = "auth.example"
        fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun decode(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
    }
}
