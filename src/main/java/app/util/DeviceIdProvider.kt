/*
 * Reports the device's Android ID as JSON, with an empty string when no ID is available.
 */
package app.util

import android.annotation.SuppressLint
import android.provider.Settings
import org.json.JSONObject

/** The device's identifiers that requests carry. */
object DeviceIdProvider {
    @SuppressLint("HardwareIds")
    fun deviceIdInfo(): JSONObject {
        val context = AppContextHolder.context
        // When no application context is held, the lookup is skipped and androidId is empty.
        val androidId = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        return JSONObject().put("androidId", androidId ?: "")
    }

    suspend fun collectDeviceIdInfo(): JSONObject = deviceIdInfo()
}
