/*
 * Robolectric tests that reach the ScreenRecordBlocker plugin the way Dart would, through a
 * DartMessenger whose platformSide the plugin is attached to and whose dartSide the test calls
 * from. A shadow WindowManagerImpl keeps the registered screen-recording callbacks and the current
 * recording state in a companion object, so a test can report recording changes and see what the
 * plugin registered. The tests check the activity window's FLAG_SECURE bit, the callback count and
 * the messages sent on the events channel.
 */
package screenrecord

import android.app.Activity
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManagerImpl
import com.brarotia.video.shortfree.MainActivity
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenRecordBlockerTest.RecordingWindowManager::class])
class ScreenRecordBlockerTest {
    /** Robolectric's window manager has no screen recorder; this one stands in for the system's recording state. */
    @Implements(WindowManagerImpl::class)
    class RecordingWindowManager : ShadowWindowManagerImpl() {
        /**
         * Robolectric sends WindowManagerImpl's addScreenRecordingCallback here. The callback is
         * stored with its executor, and the current state is returned as its starting value.
         */
        @Implementation
        protected fun addScreenRecordingCallback(executor: Executor, callback: Consumer<Int>): Int {
            callbacks[callback] = executor
            return state
        }

        @Implementation
        protected fun removeScreenRecordingCallback(callback: Consumer<Int>) {
            callbacks.remove(callback)
        }

        companion object {
            /**
             * Keyed by callback, so adding the same callback twice leaves one entry; the linked
             * map keeps callbacks in registration order.
             */
            val callbacks = LinkedHashMap<Consumer<Int>, Executor>()
            var state = WindowManager.SCREEN_RECORDING_STATE_NOT_VISIBLE

            /**
             * The state is stored first so that any later registration starts from it. Each
             * callback then runs on its own executor, so tests idle the main looper after
             * reporting in case that executor posts there.
             */
            fun report(newState: Int) {
                state = newState
                callbacks.forEach { (callback, executor) -> executor.execute { callback.accept(newState) } }
            }
        }
    }

    private val engine = DartMessenger()
    private val plugin = ScreenRecordBlocker()
    private val events = mutableListOf<Any?>()
    private lateinit var activity: Activity

    @Before
    fun attach() {
        // The companion object outlives each test instance, so callbacks and state from an earlier
        // test are cleared here.
        RecordingWindowManager.callbacks.clear()
        RecordingWindowManager.state = WindowManager.SCREEN_RECORDING_STATE_NOT_VISIBLE
        // setup takes the activity through create, start and resume, so its window exists before
        // the plugin touches the flags.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(engine.platformSide))
        plugin.onAttachedToActivity { activity }
        // The events handler is registered before listen is sent, so each message the plugin emits
        // afterwards lands in events.
        engine.dartSide.setMessageHandler("screen_record_blocker_events") { event, _ -> events += event }
        engine.dartSide.send("screen_record_blocker_events", MethodCall("listen", null), null)
    }

    /** Calls a method as the Dart side does and returns its answer ("notImplemented" when there is none). */
    private fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        MethodChannel(engine.dartSide, "screen_record_blocker").invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            // Only the error code is kept, so a failing call returns its code as a string.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Answers posted to the main looper must run before answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private val secure get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun initializeSecuresTheWindowAndRegistersTheRecordingCallback() {
        // Called with no arguments, initialize answers null, sets FLAG_SECURE and registers one
        // recording callback.
        assertEquals(null, call("initialize"))
        assertTrue(secure)
        assertEquals(1, RecordingWindowManager.callbacks.size)
    }

    @Test
    fun initializeWithoutScreenshotPreventionLeavesTheFlagAlone() {
        // With preventScreenshots false, the callback is still registered but the flag is not set.
        call("initialize", mapOf("preventScreenshots" to false))
        assertFalse(secure)
        assertEquals(1, RecordingWindowManager.callbacks.size)
    }

    @Test
    fun setProtectionEnabledSetsAndClearsTheFlagAndDisposeClearsIt() {
        call("setProtectionEnabled", mapOf("enabled" to true))
        assertTrue(secure)
        call("setProtectionEnabled", mapOf("enabled" to false))
        assertFalse(secure)
        call("initialize")
        call("dispose")
        assertFalse(secure)
        // dispose clears the flag and unregisters the callback that initialize added.
        assertTrue(RecordingWindowManager.callbacks.isEmpty())

        call("initialize") // the engine goes after the activity, as at an app's end
        // Detaching from the activity and then from the engine also unregisters the callback.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(engine.platformSide))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(RecordingWindowManager.callbacks.isEmpty())
    }

    @Test
    fun recordingStateChangesReachTheListenerOnce() {
        call("initialize")
        RecordingWindowManager.report(WindowManager.SCREEN_RECORDING_STATE_VISIBLE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, call("isRecording"))
        // A repeated VISIBLE report adds no event; only the change back to NOT_VISIBLE adds one.
        // That gives exactly one start and one stop message, each recorded as a one-element list.
        RecordingWindowManager.report(WindowManager.SCREEN_RECORDING_STATE_VISIBLE)
        RecordingWindowManager.report(WindowManager.SCREEN_RECORDING_STATE_NOT_VISIBLE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, call("isRecording"))
        assertEquals(listOf(listOf(mapOf("type" to "recording_start")), listOf(mapOf("type" to "recording_stop"))), events)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // A method name the plugin does not handle ends in notImplemented.
        assertEquals("notImplemented", call("record"))
    }
}
