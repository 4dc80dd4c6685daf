package app.passkey

import android.app.Activity

/** Ties OTP auto-read to the activity and service that it reads for; the reading is done by OtpAutoReader. */
internal class OtpAutoReadHandler(val activity: Activity, val service: NativeAuthService)
