package app.onetap.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64

object AppHelper {
    /** The uuid as events carry it: URL-safe base64 of its UTF-8 bytes. */
    fun encodeUuid(uuid: String): String =
        Base64.encodeToString(uuid.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Opens the link in the app that handles it; fails when no app can. */
    fun openLink(activity: Activity, link: String): Result<Unit> = runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
