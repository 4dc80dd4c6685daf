/*
 * Holds process-wide headless authentication state and forwards work to a single delegate. initSdk
 * must run first: it prepares the core and storage, resolves the redirect URI and uid, and creates
 * a NativeAuthService. It then obtains the state value from memory, the store or the state API,
 * and loads the merchant config; only after that does the SDK count as ready. Redirect intents
 * supply codes that are verified through fetchAndDispatch, or queued until ready. Headless and
 * one-tap flows receive onFetchAsIdAndToken and onFetchUId as callbacks, which write asId, token
 * and uid back here, and close tears the delegate down.
 */
package app.passkey

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.asid.AsIdListener
import app.auth.AsIdTokenResponse
import app.auth.AuthSession
import app.auth.AuthStatus
import app.auth.ChannelKind
import app.auth.OnetapRequestData
import app.auth.OtplessResponse
import app.auth.SdkOrigin
import app.headless.HeadlessState
import app.onetap.model.AuthConfig
import app.util.AppContextHolder
import app.util.KeyValueStore
import app.util.Logger
import app.util.ResponseBuilder
import autoread.OtpAutoReader
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.v2.android.sdk.network.model.ChannelConfig
import com.otpless.v2.android.sdk.network.model.MerchantConfigResponse
import com.otpless.v2.android.sdk.network.model.toVerifiedContact
import java.lang.reflect.InvocationTargetException
import org.json.JSONObject

/**
 * As a Kotlin object there is exactly one instance, so every field below is shared by all callers
 * for the life of the process.
 */
object LongclawManager {

    /** Active SDK logic delegate. */
    var sdk: Analytics? = null

    /** Channel type of the active headless request. */
    var session: ChannelKind? = null

    /** Active headless request being tracked, set by [startHeadless]. */
    var headlessRequest: AuthSession? = null

    var flag: Boolean = false

    /**
     * reset sets this back to false along with the tokens and session.
     */
    var inProgress: Boolean = false

    /**
     * State value from the state API, cached in the key-value store.
     */
    var state: String = ""

    /**
     * asId received together with the token.
     */
    var asId: String = ""

    /**
     * token received together with the asId.
     */
    var token: String = ""

    /**
     * Redirect URI; defaults to otpless.<lowercased app id>://otpless when none is given.
     */
    var redirectUri: String = ""

    /**
     * Timeout in Milliseconds for normal flow.
     */
    var timeoutMillis: Long = 10_000

    /**
     * Longer timeout in Milliseconds.
     */
    var longTimeoutMillis: Long = 20_000

    /**
     * Sets the Communication Mode [channel Type] for the Auth Flow.
     *
     * Blank values are stored as "NA".
     */
    var communicationMode: String = "NA"
        set(newCommunicationMode) {
            // Setting "   " stores "NA", while " SMS " is kept untrimmed because only fully blank
            // input is replaced.
            field = newCommunicationMode.ifBlank { "NA" }
        }

    /**
     * Sets the AuthType for the Otp.
     */
    var authType: String = ""

    /**
     * Name of the INPUT channel configured for MOBILE identifiers.
     */
    var mobileInputName: String = ""

    /**
     * Name of the INPUT channel configured for EMAIL identifiers.
     */
    var emailInputName: String = ""

    /**
     * Starts at 1 and is advanced by getNextRequestId, so request ids run 1, 2, 3 within a
     * process.
     */
    private var requestCounter: Int = 1
    /**
     * Holds a redirect code that arrived while not ready, and empty means none is queued;
     * loadMerchantConfig consumes it, and startHeadless or a newer code discards it.
     */
    private var pendingCode: String = ""

    /**
     * User id, persisted to the key-value store.
     */
    var uid: String? = null
        /**
         * Written only from inside this object: at init from the store, and from the intent,
         * asId/token and uid callbacks, which also persist it.
         */
        private set

    /**
     * Null before initSdk and after close, and every use goes through a safe call, so reads then
     * yield defaults and writes do nothing.
     */
    private var keyValueStore: KeyValueStore? = null

    /**
     * Read only when initSdk builds the delegate, so it must be set before initSdk to take effect.
     */
    var enableLogs: Boolean = false

    /**
     * Assigned in initSdk before fetchSdkState runs, and read only by the state and config fetches
     * that follow; reading it before initSdk would throw UninitializedPropertyAccessException.
     */
    private lateinit var merchantConfigQueryParams: Map<String, String>

    /**
     * Reads the store on every access and yields "" when there is no store or no saved value.
     */
    val storedUid: String
        get() = keyValueStore?.getString(UID_STORE_KEY) ?: ""

    /**
     * Merchant configuration, populated during SDK init by [loadMerchantConfig].
     */
    var merchantConfig: MerchantConfigResponse? = null
        private set

    /**
     * Only loadMerchantConfig sets READY, and initSdk and close set NOT_READY again, which gates
     * whether onNewIntent verifies a code or queues it.
     */
    private var sdkState: SdkState = SdkState.NOT_READY

    val platformInfoProvider: PlatformInfoProvider
        get() = SdkCore.platformInfo

    /**
     * For code "abc" with no webAuthnData the map holds only hasWhatsapp and code; a non-blank
     * webAuthnData also adds webauthnData and forces channel to DEVICE.
     */
    fun buildQueryParams(code: String, webAuthnData: String = ""): Map<String, String> {
        val queryParams = HashMap<String, String>()
        queryParams["hasWhatsapp"] = platformInfoProvider.getAppInfo().getString("hasWhatsapp")
        queryParams["code"] = code
        if (webAuthnData.isNotBlank()) {
            queryParams["webauthnData"] = webAuthnData
            queryParams["channel"] = "DEVICE"
        }
        return queryParams
    }

    /**
     * After a second initSdk this is false again until the new merchant config has loaded.
     */
    val isReady: Boolean
        get() = sdkState == SdkState.READY

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        sdk?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A null uid is written as "", so storedUid later reads back "".
     */
    private fun saveUidToStorage() {
        keyValueStore?.putString(UID_STORE_KEY, uid ?: "")
    }

    /**
     * A null or blank uid yields an empty map, so the state and config requests are then sent
     * without a uid.
     */
    private fun buildUidParams(): Map<String, String> {
        val params = mutableMapOf<String, String>()
        val value = uid
        if (!value.isNullOrBlank()) {
            params["uid"] = value
        }
        return params
    }

    /**
     * Starts the TrueCaller SDK Flow through the active delegate.
     *
     * Returns false when no delegate is set.
     */
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun startTrueCaller(context: Context, request: OtplessTruecallerRequest, callback: () -> Unit): Boolean {
        return sdk?.initTrueCaller(context, request, callback) ?: false
    }

    /**
     * Sets the uid and persists it to the key-value store.
     *
     * @param uid The uid to be set.
     */
    fun onFetchUIdFromIntent(uid: String) {
        this.uid = uid
        saveUidToStorage()
    }

    /**
     * Tracks an event with the given name and parameters.
     */
    fun trackEvent(eventName: String, eventParams: JSONObject) {
        sdk?.sendEvent(eventName, eventParams)
    }

    /**
     * Initializes the SDK logic and configuration harness.
     *
     * @param appId The application ID.
     * @param activity The current activity context.
     * @param _uri Optional custom redirect URI.
     * @param cb Optional direct callback listener for events.
     */
    suspend fun initSdk(
        appId: String,
        activity: Activity,
        _uri: String? = null,
        cb: ((Any?) -> Unit)? = null
    ) {
        // A blank id logs and returns before anything is touched, so the previous delegate and
        // readiness stay as they were.
        if (appId.isBlank()) {
            Logger.error(Throwable("APPID cannot be blank."))
            return
        }
        AppContextHolder.setApplicationContext(activity)
        // The core must be initialized before its plainStorage is read on the next line.
        SdkCore.initializeSdk(activity.applicationContext, appId)
        this.keyValueStore = SdkCore.plainStorageInstance
        // With a null or blank _uri and appId "AbC", the default is built from "abc".
        redirectUri = _uri.takeUnless { it.isNullOrBlank() } ?: "otpless.${appId.lowercase()}://otpless"
        // uid must be loaded before buildUidParams so that the stored uid goes into the state and
        // config queries.
        uid = storedUid
        merchantConfigQueryParams = buildUidParams()
        // Timeouts and enableLogs are captured here, so changing them afterwards does not reach
        // this delegate.
        sdk = NativeAuthService(activity, timeoutMillis, longTimeoutMillis, enableLogs)

        if (cb != null) {
            sdk!!.registerCallback(cb)
            sdk!!.sendEvent("native_set_headless_callback", JSONObject())
        }

        // Marked not ready before the suspending fetches, so codes arriving in the meantime are
        // queued rather than dispatched.
        sdkState = SdkState.NOT_READY
        fetchSdkState()
    }

    /**
     * Fetches the state and completes the initialization logic.
     */
    private suspend fun fetchSdkState() {
        // The in-memory value wins, then the stored one; only when both are empty or blank is the
        // state API called.
        var stateVal = state.takeIf { it.isNotEmpty() } ?: keyValueStore?.getString(STATE_STORE_KEY)

        if (stateVal.isNullOrBlank()) {
            // With no delegate or a null response the method stops here, so the config is never
            // loaded and the SDK stays not ready with any pending code still queued.
            val response = sdk?.fetchStateApi(merchantConfigQueryParams) ?: return
            stateVal = response.getState()
            // A null state is kept as "", so the next init calls the API again.
            state = stateVal ?: ""
            keyValueStore?.putString(STATE_STORE_KEY, stateVal ?: "")
        } else {
            state = stateVal
        }

        loadMerchantConfig()
    }

    /**
     * Loads the merchant configuration and evaluates the pending codes.
     */
    private suspend fun loadMerchantConfig() {
        // A null config leaves sdkState at NOT_READY and skips the pending code and the init
        // event.
        val config = sdk?.fetchMerchantConfig(merchantConfigQueryParams) ?: return
        merchantConfig = config
        mobileInputName = findInputName(config.getChannelConfig(), true)
        emailInputName = findInputName(config.getChannelConfig(), false)
        sdkState = SdkState.READY

        if (pendingCode.isNotEmpty()) {
            // The field is cleared before dispatch, so a later init cannot replay the same code.
            val code = pendingCode
            pendingCode = ""
            Logger.debug("going for pending code verification after init")
            sdk?.fetchAndDispatch(buildQueryParams(code)) { fetchedUid ->
                uid = fetchedUid
                saveUidToStorage()
            }
        }
        sdk?.sendEvent("native_init_headless", JSONObject())
    }

    /**
     * Takes the first INPUT channel across all entries of the matching identifier type, in list
     * order; for example, a MOBILE entry with channels OTP "x" and INPUT "y" gives "y", and a null
     * list or no match gives "".
     */
    private fun findInputName(flows: List<ChannelConfig>?, isMobile: Boolean): String {
        if (isMobile) {
            return (flows ?: listOf()).filter { it.getIdentifierType() == "MOBILE" }.flatMap { it.getChannel() ?: listOf() }.firstOrNull { it.getType() == "INPUT" }?.getName() ?: ""
        } else {
            return (flows ?: listOf()).filter { it.getIdentifierType() == "EMAIL" }.flatMap { it.getChannel() ?: listOf() }.firstOrNull { it.getType() == "INPUT" }?.getName() ?: ""
        }
    }

    /**
     * Handles a redirect intent carrying a code.
     *
     * A code that arrives before init completes is kept and verified once the SDK is ready.
     */
    suspend fun onNewIntent(intent: Intent) {
        // WhatsApp's one-tap autofill reaches the app as an intent to its activity.
        OtpAutoReader.onNewIntent(intent)
        val data = intent.data
        // Other intents without data, or with a different host, are ignored.
        if (data == null || data.host != "otpless") {
            return
        }
        // The event is sent before the code check, so redirects without a code are still tracked.
        sdk?.sendEvent("native_new_intent", JSONObject())
        val code = data.getQueryParameter("code")
        if (code.isNullOrEmpty()) {
            return
        }
        if (sdkState == SdkState.NOT_READY) {
            Logger.debug("enqueuing pending code in onNewIntent as sdk state is not_ready")
            // Replaces any earlier queued code, so only the latest one is verified once ready.
            pendingCode = code
            return
        }
        Logger.debug("processing code verification in onNewIntent as sdk state is ready")
        sdk?.fetchAndDispatch(buildQueryParams(code)) { fetchedUid ->
            uid = fetchedUid
            saveUidToStorage()
        }
    }

    /**
     * Resets all authentication tokens.
     * This will clear the asId and token values.
     */
    fun reset() {
        // uid, state and headlessRequest survive a reset; only the token pair and the flow markers
        // are cleared.
        asId = ""
        token = ""
        inProgress = false
        session = null
    }

    /**
     * Stores the fetched asId, token and uid.
     */
    internal fun onFetchAsIdAndToken(response: AsIdTokenResponse) {
        // Missing token or asId become "", and the listener fires only for a non-empty asId.
        token = response.token ?: ""
        asId = response.asId ?: ""

        if (asId.isNotEmpty()) {
            AsIdListener.onAsIdReceived()
        }
        // A missing uid is stored as "", which overwrites any uid saved earlier.
        uid = response.uid ?: ""
        saveUidToStorage()
    }

    /**
     * Receives the UID and stores it in preferences.
     */
    internal fun onFetchUId(fetchedUid: String) {
        uid = fetchedUid
        saveUidToStorage()
    }

    /** The token, asId and uid that an answer carries reach onFetchAsIdAndToken; a failure's uid reaches onFetchUId. */
    private val onAuthResult: (OtplessResponse) -> Unit = { response -> AsIdTokenResponse.from(response.response)?.let(::onFetchAsIdAndToken) }
    private val onAuthFailure: (OtplessResponse) -> Unit = { response ->
        response.response?.optString("uid")?.takeIf { it.isNotEmpty() }?.let(::onFetchUId)
    }

    /**
     * Sets the callback that receives SDK events and responses.
     */
    fun setHeadlessCallback(callback: (Any?) -> Unit) {
        // With no delegate this does nothing, so a callback meant to survive init should be passed
        // to initSdk instead.
        sdk?.registerCallback(callback)
        sdk?.sendEvent("native_set_headless_callback", JSONObject())
    }

    /**
     * Starts the headless authentication flow.
     *
     * @param request The authentication session configuration.
     * @param cb The legacy callback for status updates.
     */
    suspend fun startHeadless(request: AuthSession, cb: (Any?) -> Unit) {
        // Any open dialog is dismissed before a new flow begins.
        stopSdkFlow()

        // Tokens are reset only when both channel types are known and differ; a repeat of the same
        // channel, or an unknown type, keeps them.
        if (request.channelType != null && session != null && request.channelType != session) {
            reset()
        }

        // A code queued before init is dropped, so it will not be verified in the middle of this
        // flow.
        pendingCode = ""
        session = request.channelType
        headlessRequest = request
        sdk?.sendEvent("native_start_headless", request.toJson())
        HeadlessState.clear()
        sdk?.startAuth(request, cb, onAuthResult, onAuthFailure)
    }

    internal suspend fun startVerification(authSession: AuthSession, config: AuthConfig) {
        // Reached from startOneTap, after its null check on the delegate, and from the one-tap sheet's pick.
        sdk!!.startOnetap(authSession, config, onResult = onAuthResult, onFailure = onAuthFailure)
    }

    /**
     * Initiates the OneTap flow.
     */
    suspend fun startOneTap(config: AuthConfig): Boolean {
        if (sdk == null) {
            return false
        }
        stopSdkFlow()
        var oneTapStatus = false
        val bindIdentityList = (merchantConfig?.getDeviceBindIdentities() ?: listOf())
        // The result is true whenever bound identities exist, whichever of the three paths below
        // runs.
        if (bindIdentityList.isNotEmpty()) {
            oneTapStatus = true
            // An explicit identity from the caller starts one-tap with an empty session.
            if (config.identity.isNotEmpty()) {
                val authSession = AuthSession()
                sdk!!.startOnetap(authSession, config, onResult = onAuthResult, onFailure = onAuthFailure)
            } else {
                val isIdentityDiscoveryUiDisabled = (merchantConfig?.getMerchant()?.getConfig()?.isIdentityDiscoveryUiDisabled() ?: false)
                // With the discovery UI disabled and exactly one bound identity, that contact is
                // prefilled and verification starts directly; otherwise the delegate is handed the
                // whole list plus the terms to choose from.
                if (isIdentityDiscoveryUiDisabled && bindIdentityList.size == 1) {
                    val authSession = AuthSession()
                    authSession.setOnetapData(OnetapRequestData(bindIdentityList[0].toVerifiedContact(), false))
                    if (!config.transactionId.isNullOrEmpty()) {
                        authSession.setTransactionId(config.transactionId!!)
                    }
                    startVerification(authSession, config)
                } else {
                    sdk!!.verifyDeviceBind(bindIdentityList, config, merchantConfig?.getDeviceBindingTnc())
                }
            }
        }

        // Sent even when nothing started, with result false in that case.
        val eventName = if (config.isForeground) "native_onetap_start_foreground" else "native_onetap_start_background"
        val eventData = JSONObject().apply {
            put("result", oneTapStatus)
        }
        sdk!!.sendEvent(eventName, eventData)
        return oneTapStatus
    }

    /**
     * Stops the current SDK flow.
     */
    private fun stopSdkFlow() {
        (sdk as? NativeAuthService)?.dismissDialog()
    }

    /**
     * Reports event to verification
     */
    fun reportEvent(
        event: AuthStatus,
        result: Boolean,
        providerType: SdkOrigin,
        providerInfo: Map<String, String>
    ) {
        // Does nothing when no delegate is set.
        sdk?.trackEvent(event, result, providerType, providerInfo)
    }

    /**
     * Disposes the SDK resources and clears internal data.
     */
    fun close() {
        // State is cleared and the session ended before dispose, then both references are dropped,
        // so later calls do nothing and startOneTap returns false.
        HeadlessState.clear()
        sdk?.clearSession()
        sdk?.dispose()
        sdk = null
        keyValueStore = null
        sdkState = SdkState.NOT_READY
    }

    /**
     * Registers handlers to the ResponseBuilder.
     */
    fun registerCallbacks(cb: OtplessResponse) {
        // The delegate is looked up each time a commit runs, so commits follow the delegate
        // current at that moment and do nothing after close.
        ResponseBuilder.setCommitHandler(cb) { params, extra, extraInfo ->
            sdk?.sendEvent("native_headless_merchant_commit", params, extra, extraInfo)
        }
    }

    fun getNextRequestId(): Int {
        // Returns the current value and then advances it, so the first call returns 1.
        return requestCounter++
    }

    fun getAppId(): String = SdkCore.getAppId()

    /**
     * Returns the key-value store obtained during [initSdk].
     */
    fun getKeyValueStore(): KeyValueStore? = keyValueStore

    /**
     * Both keys live in the store obtained from the core during initSdk.
     */
    private const val UID_STORE_KEY = "otpless_longclaw_uid"
    private const val STATE_STORE_KEY = "otpless_longclaw_state"
}
