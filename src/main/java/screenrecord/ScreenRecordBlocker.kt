/*
 * Bridges a Flutter app to Android window protection: calls on one channel set or clear the
 * window's FLAG_SECURE and, on API level 35 and up, register a screen-recording callback whose
 * state changes are sent to Dart as maps on an event channel. Flag and registration work is queued
 * on the activity's UI thread and does nothing while no activity is attached, so initialize has
 * effect only after activity attachment; removing the callback needs no activity. System
 * recording callbacks run through a main-looper Handler and a stored listener, and they emit only
 * when the shared recording flag changes.
 * Dispose removes the callback and clears the flag.
 */
package screenrecord

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ScreenRecordBlocker : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    companion object {
        private const val CHANNEL_NAME = "screen_record_blocker"
        private const val EVENT_CHANNEL_NAME = "screen_record_blocker_events"
    }

    /**
     * Main-looper handler used both as the executor for system recording callbacks and to post
     * events, so event emission always happens on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var protectionEnabled: Boolean = false
    /**
     * Last known recording state; it starts false and each new state is compared against it so
     * only transitions produce events, and isRecording returns it as is.
     */
    private var recording: Boolean = false
    private var eventSink: EventChannel.EventSink? = null

    // Consumer registered with the WindowManager, kept untyped
    private var screenRecordingCallback: Any? = null
    /** The application context whose WindowManager holds the callback, for its removal. */
    private var callbackContext: Context? = null
    /**
     * Closure bound to the visible-state constant during registration; dispatchRecordingState
     * forwards to it, and clearing it on unregister makes any late callback do nothing.
     */
    private var recordingStateListener: ((Int) -> Unit)? = null

    private var activity: Activity? = null
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                setEventSink(events)
            }

            override fun onCancel(arguments: Any?) {
                setEventSink(null)
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        dispose()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // A missing or null argument defaults to true, so protection is on unless Dart
                // explicitly passes false.
                val preventScreenshots = call.argument<Boolean>("preventScreenshots") ?: true
                initialize(preventScreenshots)
                result.success(null)
            }
            "dispose" -> {
                dispose()
                result.success(null)
            }
            "setProtectionEnabled" -> {
                // Also defaults to true when the argument is absent.
                val enabled = call.argument<Boolean>("enabled") ?: true
                setProtectionEnabled(enabled)
                result.success(null)
            }
            "isRecording" -> {
                // Answers from the cached flag; below API 35 nothing ever updates it, so this is
                // always false there.
                result.success(recording)
            }
            else -> result.notImplemented()
        }
    }

    fun initialize(preventScreenshots: Boolean) {
        // Passing false leaves the window flag as it was rather than clearing it; only
        // protectionEnabled records the choice.
        protectionEnabled = preventScreenshots
        if (preventScreenshots) {
            applySecureFlagOnUiThread(true)
        }
        // The recording callback API exists only from API 35, so older devices get at most
        // FLAG_SECURE, without detection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            registerCallbackOnUiThread()
        }
    }

    fun registerCallbackOnUiThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // With no attached activity, registration is skipped, and attaching an activity later
            // does not register it.
            activity?.runOnUiThread {
                registerScreenRecordingCallback()
            }
        }
    }

    fun setProtectionEnabled(enabled: Boolean) {
        protectionEnabled = enabled
        applySecureFlagOnUiThread(enabled)
    }

    private fun dispose() {
        // Unregistering is posted to the main looper, so it runs on the UI thread even when no
        // activity is attached any more; clearing the flag needs the activity.
        unregisterCallbackOnUiThread()
        applySecureFlagOnUiThread(false)
    }

    private fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun applySecureFlagOnUiThread(enable: Boolean) {
        activity?.runOnUiThread {
            applySecureFlag(enable)
        }
    }

    private fun applySecureFlag(enable: Boolean) {
        try {
            if (enable) {
                // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the
                // window's other flags untouched.
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } catch (_: Exception) {
            // Ignore exceptions
        }
    }

    private fun registerScreenRecordingCallback() {
        try {
            val applicationContext = activity?.applicationContext ?: return

            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (wm == null) {
                Log.e("ScreenRecordBlocker", "WindowManager is null")
                return
            }

            // A second initialize replaces the callback that an earlier one registered.
            if (screenRecordingCallback != null) unregisterScreenRecordingCallback()

            // Look up the SDK 35 API by reflection
            val addCallbackMethod = WindowManager::class.java.getMethod(
                "addScreenRecordingCallback",
                java.util.concurrent.Executor::class.java,
                java.util.function.Consumer::class.java
            )

            // The constant is read by reflection; if the field is missing, the
            // NoSuchFieldException branch is taken before anything is registered.
            val visibleStateConst = WindowManager::class.java.getField("SCREEN_RECORDING_STATE_VISIBLE").getInt(null)

            // Captures the constant so later states are compared against it: a state equal to it
            // means recording is visible, and any other value means stopped.
            val stateListener: (Int) -> Unit = { state -> onRecordingStateChanged(visibleStateConst, state) }
            recordingStateListener = stateListener

            // Every system callback is posted to the main looper, so state handling runs in order
            // with the plugin's other main-thread work.
            val executor = java.util.concurrent.Executor { runnable -> postToHandler(runnable) }
            // The consumer only forwards to recordingStateListener; the same instance is stored
            // because removal needs the exact object that was added.
            val callback = java.util.function.Consumer<Int> { state -> dispatchRecordingState(state) }
            screenRecordingCallback = callback
            callbackContext = applicationContext

            // Register and get initial state. The add call returns the state at registration time;
            // passing it straight through the consumer on the UI thread sends recording_start at
            // once if recording is already visible.
            val initialState = addCallbackMethod.invoke(wm, executor, callback) as Int

            // Process the initial state
            callback.accept(initialState)
        } catch (_: NoSuchMethodException) {
            Log.w("ScreenRecordBlocker", "addScreenRecordingCallback method not available on this device (SDK ${Build.VERSION.SDK_INT}). Detection not available, but FLAG_SECURE protection is active.")
        } catch (_: NoSuchFieldException) {
            Log.w("ScreenRecordBlocker", "SCREEN_RECORDING_STATE_VISIBLE field not available")
        } catch (e: Exception) {
            Log.e("ScreenRecordBlocker", "Failed to register screen recording callback", e)
        }
    }

    private fun unregisterScreenRecordingCallback() {
        try {
            val applicationContext = callbackContext ?: return

            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            if (wm == null) {
                Log.e("ScreenRecordBlocker", "WindowManager is null")
                return
            }

            // Use reflection
            val removeCallbackMethod = WindowManager::class.java.getMethod(
                "removeScreenRecordingCallback",
                java.util.function.Consumer::class.java
            )

            // The listener and consumer references are cleared only when removal succeeds, so a
            // failed removal leaves them set.
            removeCallbackMethod.invoke(wm, screenRecordingCallback)
            recordingStateListener = null
            screenRecordingCallback = null
        } catch (e: Exception) {
            Log.e("ScreenRecordBlocker", "Failed to unregister screen recording callback", e)
        }
    }

    fun unregisterCallbackOnUiThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Skips queuing when nothing was stored, as with dispose before initialize or a failed
            // lookup of the API.
            if (screenRecordingCallback != null) {
                handler.post {
                    unregisterScreenRecordingCallback()
                }
            }
        }
    }

    // Helper function to handle the visibility state logic
    private fun onRecordingStateChanged(visibleStateConst: Int, state: Int) {
        // For example, if state equals the constant while recording is false, recording becomes
        // true and recording_start is sent; the same state again sends nothing.
        val isRecording = state == visibleStateConst
        if (isRecording != recording) {
            recording = isRecording
            sendRecordingEvent(if (isRecording) "recording_start" else "recording_stop")
        }
    }

    private fun postToHandler(runnable: Runnable) {
        handler.post(runnable)
    }

    private fun dispatchRecordingState(state: Int) {
        // Route back to the listener we assigned
        recordingStateListener?.invoke(state)
    }

    private fun sendRecordingEvent(type: String) {
        // Posting defers the emit even when already on the main thread, so the event goes out
        // after the current callback returns.
        handler.post {
            emitRecordingType(type)
        }
    }

    private fun emitRecordingType(type: String) {
        // With no Dart listener the sink is null and the event is dropped, though recording has
        // already been updated.
        eventSink?.success(mapOf("type" to type))
    }
}
