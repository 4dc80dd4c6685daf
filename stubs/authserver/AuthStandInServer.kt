/*
 * Stand-in for the sign-in server, which can't be had here: a local server on okhttp's mockwebserver that
 * answers the endpoints of UserAuthApi, the events endpoint and the session endpoint from its own state.
 * It issues a state, serves a merchant config (MOBILE and EMAIL with an INPUT and a 6-digit OTP channel, and
 * WHATSAPP), issues OTPs for transaction intents (shown in its outbox, as an SMS would show them), checks OTP
 * and code submissions against what it issued, and keeps the events it receives. An identity bound to the
 * device is verified silently: its intent answers a URL that the device fetches over the network, after which
 * the silent-auth status endpoint answers the sign-in.
 */
package authserver

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AuthStandInServer : AutoCloseable {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val otps = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val uids = ConcurrentHashMap<String, String>()
    private val silentChecks = ConcurrentHashMap<String, String>()
    private val linkChecks = ConcurrentHashMap.newKeySet<String>()  // the links that WhatsApp users may answer
    private val linkVerified = ConcurrentHashMap<String, String>()
    /** The passkeys registered with this server; while [passkeySignIn] is true, an intent asks for one. */
    val passkeys = PasskeyStandIn()
    var passkeySignIn = false
    private val silentlyVerified = ConcurrentHashMap<String, String>()

    /** Each message that an OTP went out in, as "<identity>: <text>". */
    val outbox = CopyOnWriteArrayList<String>()
    /** The sign-in app refusals that the library reported. */
    val refusals = CopyOnWriteArrayList<JSONObject>()
    /** The query parameters of each event received. */
    val events = CopyOnWriteArrayList<Map<String, String>>()
    val state = "state-" + UUID.randomUUID()
    /** Identities bound to this device and the terms the merchant config carries; none by default. */
    var deviceBindIdentities = JSONArray()
    var terms: JSONObject? = null
    var identityDiscoveryUiDisabled = false
    /** The session tokens that a sign-in's oneTap carries (sessionInfo); the session endpoint accepts them. */
    var sessionTokens = listOf("sessionToken", "refreshToken", "sessionTokenJWT")
    private val sessions = ConcurrentHashMap<String, String>()
    /** How many session refreshes fail before one succeeds, and the refreshes that succeeded. */
    var failingRefreshes = 0
    val refreshedSessions = CopyOnWriteArrayList<String>()
    /** While true, the sign-in endpoints answer 503, as an unreachable server would fail. */
    var offline = false

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@AuthStandInServer) { answer(request) }
        }
        server.start()
    }

    /** The base URL of the sign-in endpoints; events are under events/. */
    fun url(path: String = "/"): String = server.url(path).toString()

    /** The last OTP sent to [identity] (a phone number with its country code, or an email address). */
    fun otpSentTo(identity: String): String? = otps[identity]

    /** A code for a redirect into the app, as the login page gives one after verifying [identity] itself. */
    fun issueCode(identity: String): String = UUID.randomUUID().toString().also { codes[it] = identity }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return when {
            path.startsWith("/events") -> {
                val url = request.requestUrl!!
                events += url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
                MockResponse().setResponseCode(200)
            }
            path == "/v4/session/authenticate" -> {
                val token = request.getHeader("sessionToken")
                when {
                    failingRefreshes > 0 -> { failingRefreshes--; error(503, "5003", "Service unavailable") }
                    token != null && sessions[token] == request.getHeader("sessionTokenJWT") && body.optString("state") == state -> {
                        refreshedSessions += token
                        json(JSONObject().put("success", true))
                    }
                    else -> error(401, "4010", "Unknown session")
                }
            }
            offline -> error(503, "5003", "Service unavailable")
            path == "/v2/state" -> json(JSONObject().put("state", state))
            path.startsWith("/v2/lp/merchant/config/") -> json(merchantConfig())
            !path.endsWith("/$state") && path.startsWith("/v3/") -> error(404, "4004", "Unknown state")
            path.startsWith("/v3/lp/user/transaction/intent/") -> intent(body)
            path.startsWith("/silent/") -> {
                val identity = silentChecks.remove(path.removePrefix("/silent/")) ?: return error(404, "4004", "Unknown check")
                silentlyVerified[state] = identity
                json(JSONObject().put("verified", true))
            }
            path.startsWith("/v3/lp/user/transaction/silent-auth-status/") ->
                silentlyVerified.remove(state)?.let { signedIn(it) } ?: json(JSONObject().put("status", "PENDING"))
            path.startsWith("/v3/lp/user/transaction/otp/") -> {
                val identity = body.optString("value").ifEmpty { body.optString("email") }.let { normalise(it) }
                    .ifEmpty { otps.entries.firstOrNull { it.value == body.optString("otp") }?.key ?: "" }
                val issued = otps[identity]
                if (issued != null && issued == body.optString("otp")) { otps.remove(identity); signedIn(identity) }
                else error(400, "7118", "Incorrect OTP!")
            }
            path.startsWith("/v3/lp/user/transaction/code/") -> {
                val answer = body.optString("ssoSdkResponse").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
                if (answer != null && !answer.optBoolean("success")) {
                    refusals += answer
                    return error(400, answer.optString("errorCode"), "Sign-in app refused")
                }
                if (body.has("webauthnData")) return passkeys.verify(body.getString("webauthnData"))?.let { signedIn(it) }
                    ?: error(400, "7120", "Passkey not verified")
                val identity = codes.remove(answer?.optString("code") ?: body.optString("code"))
                if (identity != null) signedIn(identity) else error(400, "7103", "Invalid code")
            }
            path.startsWith("/whatsapp/") -> {
                if (!linkChecks.remove(path.removePrefix("/whatsapp/"))) return error(404, "4004", "Unknown link")
                linkVerified[state] = request.requestUrl!!.queryParameter("from") ?: return error(400, "4000", "No sender")
                json(JSONObject().put("sent", true))
            }
            path.startsWith("/v3/lp/user/transaction/status/") ->
                linkVerified.remove(state)?.let { signedIn(it) } ?: json(JSONObject().put("status", "PENDING"))
            else -> error(404, "4004", "Not found: $path")
        }
    }

    private fun normalise(identity: String) = identity.removePrefix("+")

    private fun intent(body: JSONObject): MockResponse {
        if (body.has("selectedId")) {
            val bound = (0 until deviceBindIdentities.length()).map { deviceBindIdentities.getJSONObject(it) }
                .firstOrNull { it.optString("identifier") == body.optString("selectedId") } ?: return error(400, "4000", "Unknown identity")
            val check = UUID.randomUUID().toString()
            silentChecks[check] = normalise(bound.getString("identity"))
            return json(JSONObject().put("requestId", check).put("channel", body.optString("channel")).put("authType", "SILENT_AUTH")
                .put("silentAuthUrl", url("/silent/$check")))
        }
        if (body.optString("channel") == "WHATSAPP") {
            val check = UUID.randomUUID().toString()
            linkChecks += check
            return json(JSONObject().put("requestId", check).put("channel", "WHATSAPP").put("authType", "LINK").put("link", url("/whatsapp/$check")))
        }
        val identity = normalise(body.optString("mobile").ifEmpty { body.optString("email") })
        if (identity.isEmpty()) return error(400, "4000", "The request values are incorrect")
        if (passkeySignIn) {
            return json(JSONObject().put("requestId", UUID.randomUUID().toString()).put("channel", "DEVICE").put("authType", "PASSKEY")
                .put("passkeyRequest", passkeys.request(identity).toString()))
        }
        val length = body.optString("otpLength").toIntOrNull() ?: 6
        val otp = (1..length).map { random.nextInt(10) }.joinToString("")
        otps[identity] = otp
        outbox += "$identity: $otp is your verification code"
        return json(
            JSONObject().put("requestId", UUID.randomUUID().toString()).put("channel", body.optString("channel"))
                .put("authType", "OTP").put("deliveryChannel", body.optString("deliveryChannel", "SMS")).put("otpLength", length)
                .put("token", "token-" + UUID.randomUUID()).put("asId", "asId-" + UUID.randomUUID())
        )
    }

    private fun signedIn(identity: String): MockResponse {
        val uid = uids.getOrPut(identity) { "uid-" + UUID.randomUUID() }
        val oneTap = JSONObject().put("status", "SUCCESS").put("idToken", "id-" + UUID.randomUUID()).put("userId", uid)
            .put("identities", JSONArray().put(JSONObject().put("identityValue", identity).put("verified", true)))
        val session = mapOf("sessionToken" to "st-" + UUID.randomUUID(), "refreshToken" to "rt-" + UUID.randomUUID(), "sessionTokenJWT" to "jwt-" + UUID.randomUUID())
        sessions[session.getValue("sessionToken")] = session.getValue("sessionTokenJWT")
        oneTap.put("sessionInfo", JSONObject(session.filterKeys { it in sessionTokens }))
        return json(JSONObject().put("oneTap", oneTap).put("authDetail", JSONObject().put("user", JSONObject().put("uid", uid))))
    }

    private fun merchantConfig(): JSONObject {
        fun channels(identifierType: String, input: String) = JSONObject().put("identifierType", identifierType).put(
            "channel", JSONArray().put(JSONObject().put("type", "INPUT").put("name", input))
                .put(JSONObject().put("type", "OTP").put("name", "OTP").put("otpLength", 6))
        )
        val config = JSONObject()
            .put("channelConfig", JSONArray().put(channels("MOBILE", "PHONE")).put(channels("EMAIL", "EMAIL")).put(
                JSONObject().put("identifierType", "MOBILE").put("channel", JSONArray().put(JSONObject().put("type", "BUTTON").put("name", "WHATSAPP")))
            ))
            .put("deviceBindIdentities", deviceBindIdentities)
            .put("merchant", JSONObject().put("config", JSONObject().put("isIdentityDiscoveryUiDisabled", identityDiscoveryUiDisabled)))
            .put("isMFAEnabled", false)
        terms?.let { config.put("deviceBindingTnc", it) }
        return config
    }

    private fun json(body: JSONObject) = MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(status: Int, code: String, message: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("statusCode", status).put("response", JSONObject().put("errorCode", code).put("errorMessage", message)).toString())
}
