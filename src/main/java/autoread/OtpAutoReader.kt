/*
 * Listens for one-time codes by SMS and from WhatsApp and hands each result to a callback as an
 * OtpDetails. Each broadcast listener is registered per start call and kept in a shared list. The
 * one-tap path keeps a single callback that onNewIntent feeds. stop unregisters every receiver and
 * drops that callback.
 */
package autoread

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** An OTP that arrived, or why none did. */
class OtpDetails(val otp: String?, val errorMessage: String?)

/**
 * Reads OTPs that reach the app: SMS through Play services' SMS Retriever, and WhatsApp's autofill
 * (zero-tap broadcasts and one-tap intents, both with the action com.whatsapp.otp.OTP_RETRIEVED).
 */
object OtpAutoReader {
    const val WHATSAPP_OTP_ACTION = "com.whatsapp.otp.OTP_RETRIEVED"
    private const val WHATSAPP_HANDSHAKE_ACTION = "com.whatsapp.otp.OTP_REQUESTED"
    /**
     * Takes the first standalone run of 4 to 8 digits. In "Your code is 482913." that run is
     * 482913.
     */
    private val OTP_PATTERN = Regex("\\b\\d{4,8}\\b")
    /**
     * Keeps each receiver with the context it was registered on, so stop can unregister it on that
     * same context. The list is guarded by its own lock.
     */
    private val receivers = mutableListOf<Pair<Context, BroadcastReceiver>>()

    fun startSmsListener(context: Context, cb: (OtpDetails) -> Unit) {
        SmsRetriever.getClient(context).startSmsRetriever()
        // SEND_PERMISSION limits the sender to apps that hold that permission.
        listen(context, SmsRetriever.SMS_RETRIEVED_ACTION, SmsRetriever.SEND_PERMISSION) { intent ->
            @Suppress("DEPRECATION")
            val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            cb(
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // A message with no digit run of the right length still succeeds for the
                        // retriever. It yields a null otp with an error message.
                        val otp = OTP_PATTERN.find(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: "")?.value
                        OtpDetails(otp, if (otp == null) "No OTP in the message" else null)
                    }
                    CommonStatusCodes.TIMEOUT -> OtpDetails(null, "SMS retrieval timed out")
                    else -> OtpDetails(null, status?.statusMessage ?: "SMS retrieval failed")
                }
            )
        }
    }

    fun startWhatsappZeroTapListener(context: Context, cb: (OtpDetails) -> Unit) {
        requestWhatsappOtp(context)
        listen(context, WHATSAPP_OTP_ACTION, null) { cb(whatsappOtp(it)) }
    }

    /** One-tap codes come as an intent to the app's activity; the activity hands it on with [onNewIntent]. */
    fun startWhatsappOneTapListener(context: Context, cb: (OtpDetails) -> Unit) {
        requestWhatsappOtp(context)
        // A later start replaces the earlier one-tap callback, since only one is kept.
        oneTapCallback = cb
    }

    @Volatile
    private var oneTapCallback: ((OtpDetails) -> Unit)? = null

    fun onNewIntent(intent: Intent) {
        // Intents with any other action are ignored.
        if (intent.action == WHATSAPP_OTP_ACTION) oneTapCallback?.invoke(whatsappOtp(intent))
    }

    fun stop() {
        synchronized(receivers) {
            // Each unregister is wrapped, so a receiver that fails to unregister does not stop the
            // rest.
            receivers.forEach { (context, receiver) -> runCatching { context.unregisterReceiver(receiver) } }
            receivers.clear()
        }
        oneTapCallback = null
    }

    private fun whatsappOtp(intent: Intent): OtpDetails {
        val code = intent.getStringExtra("code")
        return OtpDetails(code, if (code == null) "No code in the WhatsApp intent" else null)
    }

    /** WhatsApp sends codes only to apps that announced themselves with a PendingIntent of their own. */
    private fun requestWhatsappOtp(context: Context) {
        val identity = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // The broadcast goes only to the WhatsApp package.
        context.sendBroadcast(Intent(WHATSAPP_HANDSHAKE_ACTION).setPackage("com.whatsapp").putExtra("_ci_", identity))
    }

    private fun listen(context: Context, action: String, permission: String?, onReceive: (Intent) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = onReceive(intent)
        }
        // From Android 13, a receiver registered at runtime must declare whether it is exported.
        // EXPORTED lets broadcasts from other apps reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(action), permission, null, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(action), permission, null)
        }
        synchronized(receivers) { receivers += context to receiver }
    }
}
