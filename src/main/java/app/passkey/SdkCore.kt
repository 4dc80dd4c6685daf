/*
 * Holds process-wide SDK state: the app id, a fresh session id, a persisted install id used as the
 * device id, key-value storage and the shared PlatformInfoProvider. initializeSdk fills these in a
 * fixed order. Until it has run, most getters either throw or return empty strings.
 */
package app.passkey

import android.content.Context
import app.analytics.AnalyticsTracker
import app.util.KeyValueStore
import app.util.Logger
import app.util.ResponseBuilder
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * SDK core singleton. Holds app-id, session-id, plain storage, and platform
 * info provider. Initialised once by calling [initializeSdk].
 */
object SdkCore {
    private lateinit var appId: String
    private var sessionId: String = ""
    private var deviceId: String = ""

    private lateinit var plainStorage: KeyValueStore
    private var initialized = false
        private set
    private val platformInfoProvider: PlatformInfoProvider = PlatformInfoProvider()

    private val mutex = Mutex()

    private val lock = Any()

    private var contextRef: WeakReference<Context?> = WeakReference(null)

    fun getAppId(): String = appId

    fun getDeviceId(): String = deviceId

    /**
     * Reads the existing install id from `otpless_longclaw_inid`; if missing
     * or blank, generates a UUID + epoch timestamp, persists it, and returns it.
     */
    fun getOrCreateInstallId(): String {
        val existing = plainStorage.getString("otpless_longclaw_inid")
        // Needs plainStorage to be set, so this must not run before initializeSdk or
        // setPlainStorage. A blank stored value is replaced, not reused.
        if (!existing.isNullOrBlank()) return existing
        // The format is a random UUID, a dash, then the milliseconds since the epoch.
        val fresh = "${UUID.randomUUID()}-${System.currentTimeMillis()}"
        plainStorage.putString("otpless_longclaw_inid", fresh)
        return fresh
    }

    /**
     * Throws until platformInfoProvider.initialize has run, because appInfo is lateinit.
     */
    fun getPackageName(): String = platformInfoProvider.getAppInfo().getString("packageName")

    val plainStorageInstance: KeyValueStore
        get() = plainStorage

    val platformInfo: PlatformInfoProvider
        get() = platformInfoProvider

    fun getSessionId(): String = sessionId

    fun setAppId(value: String) {
        appId = value
    }

    fun setPlainStorage(value: KeyValueStore) {
        plainStorage = value
    }


    suspend fun initializeSdk(
        context: Context,
        appId: String
    ) {
        if (initialized) return
        // The mutex serializes concurrent initializers, and the inner check returns early for any
        // caller that waited while another finished. Storage is created before
        // getOrCreateInstallId reads it. initialized is set last, so a failure midway leaves it
        // false and a later call can retry.
        mutex.withLock(lock) {
            if (initialized) return
            plainStorage = KeyValueStore(context)
            // A new session id is made on each initialization, unlike the device id, which
            // survives restarts through storage.
            sessionId = "${UUID.randomUUID()}-${System.currentTimeMillis()}"
            deviceId = getOrCreateInstallId()
            platformInfoProvider.initialize(context)
            contextRef = WeakReference(context)
            setAppId(value = appId)
            initialized = true
        }
    }

    /**
     * Builds an event for the given name with the supplied [eventParams] and
     * passes its payload to [AnalyticsTracker]. An [OutOfMemoryError] is logged
     * instead of thrown.
     */
    fun trackEvent(
        eventName: String,
        eventParams: JSONObject
    ) {
        try {
            val jsonObject = ResponseBuilder.buildEvent(eventName = eventName , eventData = eventParams)
            AnalyticsTracker.track(data = ResponseBuilder.toPayload(jsonObject))
        } catch (e: OutOfMemoryError) {
            Logger.error(e)
        }
    }
}
