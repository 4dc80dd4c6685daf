/*
 * Coordinates a headless sign-in flow for one Activity: it checks a session against the cached
 * merchant config, starts OTP or one-tap verification through use cases that share one
 * NativeBridge, and sends every result through dispatchResponse. dispatchResponse first lets
 * handleSpecialResponse swallow or replace responses while a non-forwarding one-tap flow is
 * active. It then stores session tokens, reports analytics and posts the response to
 * responseCallback on the main thread. OTP listeners, the session flow collector and the
 * device-bind dialog all feed the same dispatch path. responseCallback must be set, via
 * registerCallback or startAuth, before any response can be delivered.
 */
package app.passkey

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.auth.AuthSession
import app.auth.AuthStatus
import app.auth.AuthenticationMedium
import app.auth.ChannelKind
import app.auth.OtplessResponse
import app.auth.ResponseType
import app.auth.SdkOrigin
import auth.VerificationRequest
import autoread.OtpAutoReader
import app.repository.NativeBridge
import cache.AuthCache
import com.otpless.longclaw.tc.OtplessTruecallerRequest
import com.otpless.v2.android.sdk.network.model.ChannelConfig
import com.otpless.v2.android.sdk.network.model.DeviceBindIdentity
import com.otpless.v2.android.sdk.network.model.MerchantConfigResponse
import com.otpless.v2.android.sdk.network.model.StateApiResponse
import com.otpless.v2.android.sdk.network.model.TermsAndConditions
import com.otpless.v2.android.sdk.network.model.toVerifiedContact
import app.onetap.dialog.VerifiedNumberDialog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import app.onetap.model.AuthConfig
import org.json.JSONObject
import app.session.SessionInfo
import app.session.SessionManager
import app.truecaller.ApiService
import app.truecaller.AuthCallbackHandler
import app.truecaller.CleanupUseCase
import app.truecaller.AuthEventListener
import app.truecaller.ConfigApiUseCase
import app.truecaller.ConfigUseCase
import app.truecaller.InitiateUseCase
import app.truecaller.StateApiUseCase
import app.truecaller.StateUseCase
import app.truecaller.TruecallerManager
import usecase.VerificationPayload
import app.truecaller.WebAuthnVerifier
import app.util.EventHelper
import app.util.Logger
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Core SDK coordinator for init, native state/config lookup, onetap flow, and response dispatch.
 */
internal class NativeAuthService(
    private val activity: Activity,
    timeoutMillis: Long,
    longTimeoutMillis: Long,
    enableLogs: Boolean
) : Analytics, AuthEventListener {

    /**
     * One bridge instance is shared by every use case below, so they all use the same timeouts and
     * logging setting.
     */
    private val bridge = NativeBridge(activity, timeoutMillis, longTimeoutMillis, enableLogs)
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and ExceptionHandler logs
     * uncaught failures instead of letting them reach the thread; dispose cancels this scope,
     * which also stops both collectors started in init.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob() + ExceptionHandler())

    /**
     * Lazily built on first use; receives this service as its listener as well as the bridge.
     */
    private val initiateUseCase: InitiateUseCase by lazy {
        InitiateUseCase(bridge, this)
    }

    private val stateUseCaseLazy: StateUseCase by lazy {
        StateUseCase(bridge)
    }

    /**
     * Returned by getWebAuthnVerifier, so fetchAndDispatch verifies through this instance.
     */
    private val verifyUseCase: WebAuthnVerifier by lazy {
        WebAuthnVerifier(
            bridge,
            this
        )
    }

    /**
     * Used for every OTP submission path (explicit OTP, one-tap OTP and auto-read OTP); its result
     * callback always re-enters dispatchResponse.
     */
    private val silentAuthUseCase: AuthCallbackHandler by lazy {
        AuthCallbackHandler(
            bridge,
            this
        )
    }

    private val configUseCase: ConfigUseCase by lazy {
        ConfigUseCase(
            bridge
        )
    }

    private val otpAutoReadHandlerLazy: OtpAutoReadHandler by lazy {
        OtpAutoReadHandler(activity, this)
    }

    private val stateApiUseCase: StateApiUseCase by lazy {
        StateApiUseCase(bridge)
    }

    private val configApiUseCase: ConfigApiUseCase by lazy {
        ConfigApiUseCase(bridge)
    }

    /**
     * Holds the one-tap launcher state; clearSession, initTrueCaller and onActivityResult all
     * delegate to it.
     */
    private val dialogLauncherLazy: TruecallerManager by lazy { TruecallerManager(this) }

    //region Properties
    @get:Synchronized
    lateinit var responseCallback: (OtplessResponse) -> Unit
    /**
     * Decides whether handleSpecialResponse filters responses; startAuth resets it to
     * DefaultAuthType and startOnetap replaces it with the current one-tap config.
     */
    private var authType: AuthType = AuthType.DefaultAuthType
    /**
     * Weak so the service never keeps a dismissed dialog alive; dismissDialog reads and clears it.
     */
    private var visibleDialog = WeakReference<DialogFragment?>(null)
    /**
     * -1 means no known OTP length; set from the session or from the merchant channel config
     * before initiate is called.
     */
    private var expectedOtpLength = -1
    /**
     * Set by the first OTP-reading listener that succeeds, so later listeners ignore their result;
     * it is sent with each OTP submission as isOTPAutoRead and reset when a new verification or a
     * ONETAP response arrives.
     */
    private var otpAutoReadReceived = false

    //endregion

    init {
        // This block runs after the property initializers above, so bridge and serviceScope
        // already exist; moving it above them would run these calls on uninitialised fields.
        loadOptionalModules()
        startSessionCollector()
        collectTrackingEvents()
    }

    /**
     * Each optional module is loaded by reflection so the service still works when that class is
     * absent; the two blocks are independent, so a failure in the first never skips the second.
     */
    private fun loadOptionalModules() {
        try {
            // Reads the Kotlin object's static INSTANCE field and calls its single-argument method
            // with this activity; any lookup or invocation failure is only logged.
            Class.forName("com.otpless.fusiongoogle.GoogleFusionManager").let { clazz ->
                val instance = clazz.getField("INSTANCE").get(null)
                val method = clazz.getMethod("getGoogleCredentialSdk", Context::class.java)
                method.invoke(instance, activity)
            }
        } catch (e: ClassNotFoundException) {
            Logger.warn(e)
        } catch (e: NoSuchFieldException) {
            Logger.warn(e)
        } catch (e: IllegalAccessException) {
            Logger.warn(e)
        } catch (e: NoSuchMethodException) {
            Logger.warn(e)
        } catch (e: InvocationTargetException) {
            Logger.warn(e)
        }

        // Same pattern as above, but this method takes an Activity rather than a Context.
        try {
            Class.forName("com.otpless.fusionmeta.MetaFusionManager").let { clazz ->
                val instance = clazz.getField("INSTANCE").get(null)
                val method = clazz.getMethod("getFacebookSignInSdk", Activity::class.java)
                method.invoke(instance, activity)
            }
        } catch (e: ClassNotFoundException) {
            Logger.warn(e)
        } catch (e: NoSuchFieldException) {
            Logger.warn(e)
        } catch (e: IllegalAccessException) {
            Logger.warn(e)
        } catch (e: NoSuchMethodException) {
            Logger.warn(e)
        } catch (e: InvocationTargetException) {
            Logger.warn(e)
        }
    }

    /**
     * Every response emitted on the state use case's session flow goes through the normal dispatch
     * path, including one-tap filtering.
     */
    private fun startSessionCollector() {
        serviceScope.launch {
            getStateUseCase().getSessionFlow().collect { dispatchResponse(it) }
        }
    }

    private fun collectTrackingEvents() {
        serviceScope.launch {
            getStateUseCase().getTrackingFlow().collect { }
        }
    }

    override fun clearSession() {
        dialogLauncherLazy.clear()
    }

    override fun getStateUseCase(): StateUseCase = stateUseCaseLazy

    override fun getWebAuthnVerifier(): WebAuthnVerifier = verifyUseCase

    private val cleanup = CleanupUseCase()
    override fun getCleanupUseCase(): CleanupUseCase = cleanup

    private val apiServiceLazy by lazy { ApiService(this) }
    override fun getApiService(): ApiService = apiServiceLazy

    override fun registerCallback(callback: (OtplessResponse) -> Unit) {
        responseCallback = callback
    }

    override fun initTrueCaller(context: Context, request: OtplessTruecallerRequest, callback: () -> Unit): Boolean {
        return dialogLauncherLazy.initTrueCaller(context, request, callback)
    }

    /**
     * Dismissing first lets the dialog close on the UI thread before the collectors stop; only
     * serviceScope is cancelled, while the companion scope is shared by all instances.
     */
    override fun dispose() {
        dismissDialog()
        serviceScope.cancel()
    }

    /**
     * Results are forwarded only when the activity is a FragmentActivity; otherwise they are
     * dropped here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (activity is FragmentActivity) {
            dialogLauncherLazy.handleActivityResult(activity, requestCode, resultCode, intent)
        }
    }

    /**
     * A null result is both reported to the callback as a failure and returned as null to the
     * caller.
     */
    override suspend fun fetchStateApi(params: Map<String, Any>): StateApiResponse? {
        val result = stateApiUseCase.fetch(params, false)
        if (result == null) {
            dispatchResponse(OtplessResponse.failure())
        }
        return result
    }

    /**
     * A blank state means no state was fetched, so an error is dispatched and the config request
     * is never sent.
     */
    override suspend fun fetchMerchantConfig(params: Map<String, Any>): MerchantConfigResponse? {
        if (LongclawManager.state.isBlank()) {
            dispatchResponse(OtplessResponse.error())
            return null
        }

        // Both outcomes are dispatched: configSuccess when a config comes back, failure when the
        // result is null, and the raw result is also returned.
        val result = configApiUseCase.fetch(params, false)
        if (result != null) {
            dispatchResponse(OtplessResponse.sdkReady())
        } else {
            dispatchResponse(OtplessResponse.failure())
        }
        return result
    }

    /**
     * The optional string in the pair reaches cb before the response in the pair is dispatched.
     */
    override suspend fun fetchAndDispatch(params: Map<String, String>, cb: (String) -> Unit) {
        val result = getWebAuthnVerifier().verifyOneTap(params)
        result.second?.let { cb(it) }
        dispatchResponse(result.first)
    }

    override suspend fun startAuth(
        authSession: AuthSession,
        cb: (OtplessResponse) -> Unit,
        onResult: (OtplessResponse) -> Unit,
        onFailure: (OtplessResponse) -> Unit
    ) {
        // coroutineScope makes the call wait for the children it starts, and return@coroutineScope
        // ends only this block.
        coroutineScope {
            authType = AuthType.DefaultAuthType
            // The callback is replaced before validation so that failures dispatched by
            // canStartAuth already reach the new callback.
            responseCallback = cb
            if (!canStartAuth(authSession)) return@coroutineScope

            // An explicit session length wins; otherwise the length comes from the merchant
            // config, for example a PHONE session with a MOBILE OTP channel of length 6 yields 6.
            if (authSession.otpLengthInt != -1) {
                expectedOtpLength = authSession.otpLengthInt
            } else {
                updateOtpLength(LongclawManager.merchantConfig?.channelConfig, authSession.authenticationMedium)
            }

            startVerification(authSession, null, onResult, onFailure)
        }
    }

    /**
     * Checks run in a fixed order and the first failing one dispatches its own error response, so
     * the caller only needs the boolean.
     */
    private fun canStartAuth(session: AuthSession): Boolean {
        // Both a non-blank state and a loaded merchant config are required before any other check,
        // because later checks read the config.
        if (LongclawManager.state.isBlank() || LongclawManager.merchantConfig == null) {
            dispatchResponse(OtplessResponse.failure())
            return false
        }

        // Merchant configs with isMFAEnabled set to true are rejected outright.
        if (LongclawManager.merchantConfig?.isMFAEnabled == true) {
            dispatchResponse(OtplessResponse.twoFactorNotSupported())
            return false
        }

        // An OTP submission without a valid phone is accepted early when a token, a uid and a
        // first platform request with one-tap data exist; it skips the identifier and channel
        // checks below.
        if (session.hasOtp && !session.isValidPhone() && LongclawManager.token.isNotEmpty() && !LongclawManager.uid
                .isNullOrEmpty() && (LongclawManager.platformInfoProvider.getEntries().firstOrNull() as? AuthSession)?.onetapData != null
        ) {
            return true
        }

        // A session needs a valid phone, a channel type or a valid email; for example a session
        // carrying only an invalid email fails here with invalidRequest.
        if (!session.isValidPhone() && session.channelType == null && !session.isValidEmail()) {
            dispatchResponse(OtplessResponse.invalidRequest(session))
            return false
        }

        // PHONE searches only MOBILE configs (strict true), EMAIL only non-MOBILE configs (strict
        // false).
        when (session.authenticationMedium) {
            AuthenticationMedium.PHONE -> {
                if (!isChannelAvailable(LongclawManager.mobileInputName, true)) {
                    dispatchResponse(OtplessResponse.inactiveChannel("phone"))
                    return false
                }
            }

            AuthenticationMedium.EMAIL -> {
                if (!isChannelAvailable(LongclawManager.emailInputName, false)) {
                    dispatchResponse(OtplessResponse.inactiveChannel("email"))
                    return false
                }
            }

            // For OAuth, the two listed channel kinds are searched in MOBILE configs only and
            // every other kind in non-MOBILE configs; a missing channel type searches for an empty
            // name.
            AuthenticationMedium.OAUTH -> {
                if (!isChannelAvailable(
                        session.channelType?.channelName() ?: "",
                        session.channelType == ChannelKind.WHATSAPP || session.channelType == ChannelKind.TRUECALLER
                    )
                ) {
                    dispatchResponse(
                        OtplessResponse.inactiveChannel(
                            session.channelType?.name ?: ""
                        )
                    )
                    return false
                }
            }

            else -> return true
        }
        return true
    }

    /**
     * authType is set before anything else so that every response dispatched during this flow is
     * filtered by handleSpecialResponse with this config.
     */
    override suspend fun startOnetap(
        authSession: AuthSession, onetapDataConfig: AuthConfig,
        onResult: (OtplessResponse) -> Unit,
        onFailure: (OtplessResponse) -> Unit
    ) {
        authType = AuthType.OnetapAuthType(onetapDataConfig, authSession.onetapData)

        // A config that already carries an OTP is treated as an OTP submission: it is verified
        // directly and no new verification is started.
        if (onetapDataConfig.otp.isNotEmpty()) {
            val params = mutableMapOf("otp" to onetapDataConfig.otp)
            params["isOTPAutoRead"] = otpAutoReadReceived.toString()
            silentAuthUseCase.authenticate(params) { response -> dispatchResponse(response) }
            return
        }

        // Without one-tap data there is no contact to select, so an analytics event is sent and
        // the flow stops without any response to the callback.
        if (authSession.onetapData == null) {
            sendEvent(
                "native_must_not_ever_happen",
                JSONObject().apply {
                    put("description", "onetap request data should not be null")
                    put("file", "OtplessServiceImpl: 181")
                })
            return
        }

        // The one-tap contact's identifier becomes selectedId for initiate.
        startVerification(authSession, authSession.onetapData!!.verifiedContact.identifier, onResult, onFailure)
    }

    /**
     * A session without an identifier is treated as OTP submission; one with an identifier starts
     * a new verification.
     */
    private suspend fun startVerification(
        authSession: AuthSession, selectedId: String?, onResult: (OtplessResponse) -> Unit,
        onFailure: (OtplessResponse) -> Unit
    ) {
        if (!authSession.hasIdentifier()) {
            val params = authSession.buildParams.toMutableMap()
            params["isOTPAutoRead"] = otpAutoReadReceived.toString()
            silentAuthUseCase.authenticate(params) { response -> dispatchResponse(response) }
            return
        }

        // A new verification clears the auto-read flag so that the listeners started below can
        // deliver again.
        otpAutoReadReceived = false

        if (authSession.intelligenceRequested) {
            // The listeners are started on the main thread, and the suspend call waits for that
            // before initiate runs.
            withContext(Dispatchers.Main) {
                startOtpAutoRead(activity)
            }
        }

        // Email sessions clear AuthCache before initiate.
        if (authSession.hasEmail()) {
            AuthCache.reset()
        }

        // expectedOtpLength must already be set by startAuth or be left from an earlier run,
        // because it is passed to initiate as it stands.
        val initiatePayload = initiateUseCase.initiate(authSession, selectedId, expectedOtpLength)
        authFlow(initiatePayload, authSession, onFailure, onResult)
    }

    /**
     * A payload carrying a request goes through verifyExternal; otherwise its own response is
     * dispatched to the app and sent to onResult (status 200) or onFailure (any other status,
     * including null).
     */
    private suspend fun authFlow(
        payload: VerificationPayload,
        session: AuthSession,
        onFailure: (OtplessResponse) -> Unit,
        onResult: (OtplessResponse) -> Unit
    ) {
        supervisorScope {
            val request = payload.request
            if (request != null) {
                verifyExternal(request, onResult)
                return@supervisorScope
            }

            val response = payload.response
            dispatchResponse(response)
            if (response.statusCode == 200) {
                onResult(response)
            } else {
                onFailure(response)
            }
        }
    }

    /**
     * The converted response is dispatched to the registered callback first and then handed to
     * onResult.
     */
    private suspend fun verifyExternal(
        request: VerificationRequest,
        onResult: (OtplessResponse) -> Unit
    ) {
        coroutineScope {
            val response = request.toResponse()
            dispatchResponse(response)
            onResult(response)
        }
    }

    // In onetap flows that do not forward every response, non-onetap responses are consumed here.
    private fun handleSpecialResponse(response: OtplessResponse): Boolean {
        // Every incoming response dismisses the device-bind dialog, even when it is not consumed
        // here.
        dismissDialog()

        val currentAuthType = authType
        // Filtering applies only to one-tap flows with forwardResponses off, and ONETAP responses
        // always pass through; when this branch is taken the response is always consumed, and only
        // some cases produce a replacement callback.
        if (currentAuthType is AuthType.OnetapAuthType && !currentAuthType.authConfig.forwardResponses && response.responseType != ResponseType.ONETAP) {
            when (response.responseType) {
                ResponseType.INITIATE -> {
                    // A successful initiate is swallowed; any other status, including null,
                    // becomes a generic networkFailure on the main thread.
                    if (response.statusCode != 200) {
                        scope.launch(Dispatchers.Main) {
                            responseCallback(OtplessResponse.networkFailure())
                        }
                    }
                }

                ResponseType.VERIFY -> {
                    // Silent-auth verify results are swallowed unless their status is 9106, which
                    // is reported as networkFailure; all other verify results are always reported
                    // as networkFailure.
                    if (response.response?.optString("authType") == "SILENT_AUTH") {
                        if (response.statusCode == 9106) {
                            scope.launch(Dispatchers.Main) {
                                responseCallback(OtplessResponse.networkFailure())
                            }
                        }
                        return true
                    }
                    scope.launch(Dispatchers.Main) {
                        responseCallback(OtplessResponse.networkFailure())
                    }
                }

                ResponseType.OTP_AUTO_READ -> {
                    // The auto-read OTP is resubmitted for verification instead of being
                    // forwarded, and the verification result comes back through dispatchResponse.
                    val otpTextString = response.response!!.optString("otp")
                    val map = mutableMapOf("otp" to otpTextString)
                    map["isOTPAutoRead"] = otpAutoReadReceived.toString()
                    silentAuthUseCase.authenticate(map) { otpResponse ->
                        dispatchResponse(otpResponse)
                    }
                }

                else -> { }
            }
            return true
        }
        return false
    }

    /**
     * handleSpecialResponse runs first and may consume the response; responses with status 9110
     * are then dropped without analytics or callback, while a null status still passes.
     */
    fun dispatchResponse(response: OtplessResponse) {
        if (handleSpecialResponse(response)) return
        if (response.statusCode != 9110) {
            // A ONETAP response ends the flow: the auto-read flag and the session state are reset
            // before tokens are stored.
            if (response.responseType == ResponseType.ONETAP) {
                otpAutoReadReceived = false
                LongclawManager.reset()

                if (SessionManager.getStore().isSessionPersisted()) {
                    response.response?.let { json ->
                        json.optJSONObject("sessionInfo")?.let { sessionJson ->
                            val sessionToken = sessionJson.optString("sessionToken")
                            val refreshToken = sessionJson.optString("refreshToken")
                            val sessionTokenJWT = sessionJson.optString("sessionTokenJWT")

                            // Tokens are saved under the current state only when all three values
                            // are non-empty; a response missing any one of them saves nothing.
                            if (sessionTokenJWT.isNotEmpty() && sessionToken.isNotEmpty() && refreshToken.isNotEmpty()) {
                                val sessionInfo = SessionInfo(sessionToken, refreshToken, sessionTokenJWT)
                                val sessionData = SessionManager.getStore()
                                sessionData.saveSession(sessionInfo, LongclawManager.state)
                                sessionData.startSessionUpdateLoop()
                            }
                        }
                    }
                }
            }

            // Statuses 9103, 9104 and 9100 send a timeout event with the current headless request
            // as payload (an empty object when there is none) instead of the usual response event.
            val isFailure = (response.statusCode == 9103 || response.statusCode == 9104 || response.statusCode == 9100)
            if (!isFailure) {
                sendToAnalytics(response)
            } else {
                val headlessRequest = LongclawManager.headlessRequest
                val payLoad = headlessRequest?.toJson() ?: JSONObject()
                sendEvent("native_headless_timeout", payLoad)
            }

            // Delivery always goes through the shared companion scope on the main thread; an unset
            // callback only logs an error and the response is lost.
            scope.launch(Dispatchers.Main) {
                if (!::responseCallback.isInitialized) {
                    Logger.error(Throwable("Cannot invoke response because response callback is not set. Please set the response callback to receive responses."))
                } else {
                    Logger.debug(response.toString())
                    responseCallback(response)
                }
            }
        }
    }

    /**
     * EventHelper builds the parameters and supplies the token and musid passed on to sendEvent.
     */
    private fun sendToAnalytics(response: OtplessResponse) {
        EventHelper.prepareResponseEvent(response) { params, token, musid ->
            sendEvent("native_response_headless_sdk", params, token, musid)
        }
    }

    /**
     * token and musid are added only when not blank; the map is encoded and sent through the
     * bridge, and an OutOfMemoryError while building it is logged rather than thrown.
     */
    override fun sendEvent(eventName: String, eventParams: JSONObject, token: String?, musid: String?) {
        try {
            val params = EventHelper.createEventMap(eventName, eventParams)

            if (!token.isNullOrBlank()) {
                params["token"] = token
            }
            if (!musid.isNullOrBlank()) {
                params["musid"] = musid
            }
            bridge.sendAnalytics(EventHelper.encode(params))
        } catch (e: OutOfMemoryError) {
            Logger.error(e)
        }
    }

    private fun trackSimpleEvent(event: String) {
        sendEvent(event, JSONObject())
    }

    /**
     * Values are sent as strings, for example fallback true becomes "true", and providerInfo is
     * nested as its own object only when the map is non-empty.
     */
    override fun trackEvent(event: AuthStatus, fallback: Boolean, providerType: SdkOrigin, providerInfo: Map<String, String>) {
        val eventName = AuthStatus.toNativeName(event)
        val eventParams =
            JSONObject().apply {
                put("fallback", fallback.toString())
                put("providerType", SdkOrigin.toNativeName(providerType))

                if (providerInfo.isNotEmpty()) {
                    val providerInfoJson = JSONObject()
                    for ((key, value) in providerInfo) {
                        providerInfoJson.put(key, value)
                    }
                    put("providerInfo", providerInfoJson)
                }
            }

        sendEvent(eventName, eventParams)
    }

    /**
     * Installed in serviceScope so uncaught coroutine exceptions are logged by message at debug
     * level only.
     */
    private class ExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.debug("CoroutineException: ${exception.message}")
        }
    }

    /**
     * Finds the MOBILE or EMAIL config that matches the medium; any other medium resets the length
     * to -1.
     */
    private fun updateOtpLength(channelConfigs: List<ChannelConfig>?, medium: AuthenticationMedium?) {
        val identifierType = when (medium) {
            AuthenticationMedium.PHONE -> "MOBILE"
            AuthenticationMedium.EMAIL -> "EMAIL"
            else -> "NONE"
        }

        if (identifierType == "NONE") {
            expectedOtpLength = -1
            return
        }

        (channelConfigs ?: emptyList()).forEach { config ->
            if (config.identifierType?.uppercase(Locale.ROOT) == identifierType) {
                val channels = config.channel ?: emptyList()
                channels.forEach { channel ->
                    val isOtp = channel.name?.uppercase(Locale.ROOT) == "OTP"
                            || channel.name?.uppercase(Locale.ROOT) == "OTP_LINK"
                    if (isOtp) {
                        expectedOtpLength = channel.otpLength ?: -1
                    }
                }
            }
        }
    }

    /**
     * Three listeners run in parallel and share otpAutoReadReceived, so only the first OTP found
     * is dispatched as an OTP_AUTO_READ response with status 200.
     */
    private fun startOtpAutoRead(context: Context) {
        trackSimpleEvent("native_sms_otp_autoread_start_android_headless_sdk")
        // The SMS listener stops the reader after any result, success or error, while the two
        // listeners below stop it only on success.
        OtpAutoReader.startSmsListener(context) { otpDetails ->
            if (otpAutoReadReceived) return@startSmsListener

            if (otpDetails.otp != null) {
                trackSimpleEvent("native_sms_otp_autoread_success")
                Logger.debug("Received OTP from SMS")
                // The flag is set before dispatch so that a listener firing during dispatch sees
                // it and returns early.
                otpAutoReadReceived = true
                val payload = JSONObject().apply {
                    put("otp", otpDetails.otp)
                }
                dispatchResponse(OtplessResponse(ResponseType.OTP_AUTO_READ, payload, 200))
            } else {
                val payload = JSONObject().apply {
                    put("errorMessage", otpDetails.errorMessage ?: "Failed for unknown reason")
                }
                sendEvent("native_sms_otp_autoread_unknown_error", payload)
            }
            OtpAutoReader.stop()
        }

        trackSimpleEvent("native_whatsapp_otp_autoread_start_android_headless_sdk_zerotap")
        // Errors are only reported to analytics; they neither stop the reader nor block the other
        // listeners.
        OtpAutoReader.startWhatsappZeroTapListener(context) { otpDetails ->
            if (otpAutoReadReceived) return@startWhatsappZeroTapListener
            if (otpDetails.otp != null) {
                trackSimpleEvent("native_whatsapp_otp_autoread_success")
                otpAutoReadReceived = true
                OtpAutoReader.stop()
                val payload = JSONObject().apply {
                    put("otp", otpDetails.otp)
                }
                dispatchResponse(OtplessResponse(ResponseType.OTP_AUTO_READ, payload, 200))
            } else {
                val payload = JSONObject().apply {
                    put("errorMessage", otpDetails.errorMessage ?: "Failed for unknown reason")
                }
                sendEvent("native_whatsapp_otp_autoread_error", payload)
            }
        }

        trackSimpleEvent("native_whatsapp_otp_autoread_start_android_headless_sdk_onetap")
        OtpAutoReader.startWhatsappOneTapListener(context) { otpDetails ->
            if (otpAutoReadReceived) return@startWhatsappOneTapListener
            if (otpDetails.otp != null) {
                trackSimpleEvent("native_whatsapp_otp_autoread_success")
                otpAutoReadReceived = true
                OtpAutoReader.stop()
                val payload = JSONObject().apply {
                    put("otp", otpDetails.otp)
                }
                dispatchResponse(OtplessResponse(ResponseType.OTP_AUTO_READ, payload, 200))
            } else {
                val payload = JSONObject().apply {
                    put("errorMessage", otpDetails.errorMessage ?: "Failed for unknown reason")
                }
                sendEvent("native_whatsapp_otp_autoread_error", payload)
            }
        }
    }

    /**
     * Identities with an empty identity are dropped; if none remain, networkFailure goes straight
     * to the callback, bypassing dispatchResponse.
     */
    override fun verifyDeviceBind(
        deviceIdentities: List<DeviceBindIdentity>,
        data: AuthConfig,
        termsAndConditions: TermsAndConditions?
    ) {
        val verifiedNumbers = deviceIdentities.map { it.toVerifiedContact() }.filter { it.identity.isNotEmpty() }
        if (verifiedNumbers.isEmpty()) {
            responseCallback(OtplessResponse.networkFailure())
            return
        }
        // The dialog is shown on the UI thread, and its weak reference is stored there, so
        // dismissDialog can find it only after this block has run.
        activity.runOnUiThread {
            val dialog = VerifiedNumberDialog.newInstance(verifiedNumbers, data, termsAndConditions)
            dialog.show((activity as FragmentActivity).supportFragmentManager, "onetap_dialog")
            visibleDialog = WeakReference(dialog)
            trackSimpleEvent("native_onetap_dialog_open")
        }
    }

    /**
     * The dialog is dismissed only when visible and always on the UI thread, but the reference is
     * cleared in every case, so a later call does nothing.
     */
    fun dismissDialog() {
        visibleDialog.get()?.let { dialog ->
            if (dialog.isVisible) {
                activity.runOnUiThread {
                    dialog.dismiss()
                }
            }
            visibleDialog.clear()
        }
    }

    private fun buildIntentError(error: String): OtplessResponse {
        return OtplessResponse(
            ResponseType.INITIATE,
            JSONObject().apply {
                put("errorCode", "9001")
                put("errorMessage", "Could not launch the provided intent: $error")
            },
            500
        )
    }

    /**
     * strict true searches only MOBILE configs, strict false only non-MOBILE ones, and null
     * searches all; the first match returns from the whole function, and the two SDK names also
     * mark the manager as in progress.
     */
    fun isChannelAvailable(channelType: String, strict: Boolean?): Boolean {
        LongclawManager.merchantConfig?.channelConfig.orEmpty().forEach { config ->
            if (strict == true && config.identifierType != "MOBILE" || strict == false && config.identifierType == "MOBILE") return@forEach
            config.channel.orEmpty().forEach { channel ->
                if (channelType == "FACEBOOK_SDK" && channel.name?.contains("FACEBOOK") == true) {
                    LongclawManager.inProgress = true
                    return true
                }
                if (channelType == "GOOGLE_SDK" && channel.name?.contains("GMAIL") == true) {
                    LongclawManager.inProgress = true
                    return true
                } else if (channelType == "GOOGLE_SDK" && channel.name?.contains("GOOGLE") == true) {
                    LongclawManager.inProgress = true
                    return true
                }
                // Plain substring match, so an empty channelType matches any channel that has a
                // name.
                if (channel.name?.contains(channelType) == true) return true
            }
        }
        return false
    }

    companion object {
         /**
          * Shared by all instances and never cancelled by dispose; used to move callbacks to the
          * main thread, with exceptions logged like ExceptionHandler does.
          */
         val scope = CoroutineScope(Dispatchers.IO + SupervisorJob() + object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(
                context: CoroutineContext,
                exception: Throwable
            ) {
                Logger.debug("CoroutineException: ${exception.message}")
            }
        })
    }
}
