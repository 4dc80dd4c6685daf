/*
 * Collects app info, device info and a BiometricManager once, then serves them as JSON and reports
 * which authenticator queries succeed. initialize must run before any getter or status check,
 * because appInfo, deviceInfo and biometricManager are lateinit and throw
 * UninitializedPropertyAccessException until they are set.
 */
package app.passkey

import android.content.Context
import androidx.biometric.BiometricManager
import app.util.DeviceIdProvider
import app.util.OtpHasher
import org.json.JSONObject

class PlatformInfoProvider {

    @Volatile
    private var initialized: Boolean = false

    private val lock = Any()

    private var packageName: String = ""
    private val entries = mutableListOf<Any>()

    fun initialize(context: Context) {
        // Double-checked locking: the volatile flag skips the lock once it is set, and the second
        // check inside the lock stops two racing callers from both initializing.
        if (initialized) return

        synchronized(lock) {
            if (initialized) return
            appInfo = OtpHasher.appInfo(application = context)
            // getString throws if packageName is absent; the flag then stays false, so a later
            // call retries.
            packageName = appInfo.getString("packageName")
            deviceInfo = OtpHasher.deviceInfo(context)
            biometricManager = BiometricManager.from(context)
            initialized = true
        }
    }


    fun getEntries(): List<Any> = entries

    private lateinit var appInfo: JSONObject

    private lateinit var deviceInfo: JSONObject

    private lateinit var biometricManager: BiometricManager
    fun getAppInfo(): JSONObject {
        return appInfo
    }

    fun getDeviceInfo(): JSONObject {
        return deviceInfo
    }
    fun isBiometricAvailable(): Boolean {
        val status = getAuthenticatorStatus()
        // Status 3 or more means the biometric query can be made; its answer then decides.
        return status >= 3 &&
            biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    // Each authenticator query that completes without throwing raises the status: 0, 1, 3, then 7.
    fun getAuthenticatorStatus(): Int {
        var authStatus = 0
        try {
            biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            authStatus = 1
            biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            authStatus = 3
            biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            authStatus = 7
        }catch (e: Throwable){
        }
        return authStatus
    }

    suspend fun collectDeviceInfo(): JSONObject {
        val deviceIdInfo = DeviceIdProvider.collectDeviceIdInfo()
        // Nested objects are stored in their string form, so readers get strings under these keys,
        // not objects. toJsonPayload builds the same keys but takes the device id info from the
        // non-suspending call.
        return JSONObject()
            .put("appInfo", getAppInfo().toString())
            .put("deviceInfo", getDeviceInfo().toString())
            .put("deviceIdInfo", deviceIdInfo.toString())
    }

    fun toJsonPayload(): JSONObject =
        JSONObject()
            .put("appInfo", getAppInfo().toString())
            .put("deviceInfo", getDeviceInfo().toString())
            .put("deviceIdInfo", DeviceIdProvider.deviceIdInfo().toString())

}
