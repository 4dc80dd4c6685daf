package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONObject

/** What requests tell the server about the app and the device, and the app's hash for SMS retrieval. */
object OtpHasher {
    private const val WHATSAPP_PACKAGE = "com.whatsapp"

    fun appInfo(application: Context): JSONObject {
        val packageName = application.packageName
        val version = runCatching { application.packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
        val hasWhatsapp = runCatching { application.packageManager.getPackageInfo(WHATSAPP_PACKAGE, 0) }.isSuccess
        return JSONObject()
            .put("packageName", packageName)
            .put("appVersion", version ?: "")
            .put("hasWhatsapp", hasWhatsapp.toString())
    }

    fun deviceInfo(context: Context): JSONObject = JSONObject()
        .put("brand", Build.BRAND)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("sdkVersion", Build.VERSION.SDK_INT.toString())
        .put("osVersion", Build.VERSION.RELEASE)
        .put("screenWidth", context.resources.displayMetrics.widthPixels.toString())
        .put("screenHeight", context.resources.displayMetrics.heightPixels.toString())

    /**
     * The 11-character hash that the SMS Retriever API expects at the end of an OTP message: base64 of the
     * SHA-256 of "<package> <signing certificate>"; null without a context or a signature.
     */
    fun generateHash(): String? {
        val context = AppContextHolder.context ?: return null
        val signature = runCatching {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.firstOrNull()
        }.getOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${context.packageName} ${signature.toCharsString()}".toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
    }
}
