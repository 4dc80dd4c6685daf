/*
 * Robolectric tests that start FloatingWindowService from intents carrying an aspect ratio, a
 * position, a view type and flags, then drive its floating window with synthetic touches, button
 * clicks and owner calls. Each test reads the window back through getWindowState and checks the
 * events the service reports through FloatingWindowHelper's listener. The main looper is advanced
 * after async calls and resizes so that posted work has run before anything is asserted.
 */
package com.volcengine.VolcApiEngine.pip

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.ProgressBar
import org.robolectric.RuntimeEnvironment
import com.brarotia.video.shortfree.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import res.R

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi") // a 1080x2400 px portrait screen
class FloatingWindowServiceTest {
    /**
     * JUnit builds a new instance for each test, so this list starts empty and holds only that
     * test's (event, data) pairs, in the order the listener received them.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // With this off, a started service has no video view and reports a null video_view, as the
        // first test's denied case shows.
        ShadowSettings.setCanDrawOverlays(true) // the user granted "display over other apps"
        FloatingWindowHelper.getInstance().setListener { event, data -> events += event to data }
    }

    /**
     * Each extra is put with the putExtra overload that matches its Kotlin type; a value that is
     * not a Float, Int or Boolean is skipped without error. create then startCommand runs the
     * service through the same lifecycle calls the system would make.
     */
    private fun start(vararg extras: Pair<String, Any>): FloatingWindowService {
        val intent = Intent(context, FloatingWindowService::class.java)
        extras.forEach { (key, value) ->
            when (value) { is Float -> intent.putExtra(key, value); is Int -> intent.putExtra(key, value); is Boolean -> intent.putExtra(key, value) }
        }
        return Robolectric.buildService(FloatingWindowService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * The tests compare the first four entries to x, y, width and height in pixels; the !! fails
     * the test when the service has no window state.
     */
    private val FloatingWindowService.state get() = getWindowState()!!.take(4)
    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task due by then;
     * the default of 0 runs only tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap(view: View, x: Float = 300f, y: Float = 400f) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /**
     * The controls share a window with the video view, so ids are looked up from that window's
     * root view; the !! fails the test when the id is missing.
     */
    private fun FloatingWindowService.find(id: Int): View = getVideoView().rootView.findViewById<View>(id)!!

    @Test
    fun startAddsTheWindowAtItsComputedSizeOnlyWithTheOverlayPermission() {
        // 16:9 on 1080x2400: full width less the 20px margins, 1040x585, x clamped to 20
        val service = start("aspect_ratio" to 16f / 9f, "x_pos" to 300, "y_pos" to 300, "view_type" to 0)
        // Width 1080 - 2*20 = 1040 and height 1040*9/16 = 585. With that width the largest x that
        // fits is 1080 - 20 - 1040 = 20, so the requested 300 becomes 20.
        assertEquals(listOf(20, 300, 1040, 585), service.state)
        assertTrue(service.getVideoView() is SurfaceView)
        assertEquals(service.getVideoView(), events.last { it.first == "video_view" }.second)
        // view_type 0 gives a SurfaceView and 1 gives a TextureView.
        assertTrue(start("view_type" to 1, "start_small" to true).getVideoView() is TextureView)

        ShadowSettings.setCanDrawOverlays(false)
        val denied = start("aspect_ratio" to 16f / 9f)
        assertNull(denied.getVideoView())
        assertEquals("video_view" to null, events.last())
    }

    @Test
    fun aSecondStartReplacesTheWindowAndARestartWithoutAnIntentStops() {
        // Two start commands on one service instance; the window manager must then hold just the
        // one current window root.
        val service = Robolectric.buildService(FloatingWindowService::class.java, Intent(context, FloatingWindowService::class.java))
            .create().startCommand(0, 1).startCommand(0, 2).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views
        assertEquals(listOf(service.getVideoView().rootView), windows)

        val restarted = Robolectric.buildService(FloatingWindowService::class.java).create().get()
        // A null intent is what the system passes when it restarts a sticky service, and the
        // service answers by stopping itself.
        restarted.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun tapsToggleAndResizeAndADragSnapsToTheNearerSide() {
        val service = start("aspect_ratio" to 16f / 9f, "x_pos" to 20, "y_pos" to 300)
        val video = service.getVideoView()
        // A single tap shows the control overlay and reports single_tap with no data.
        tap(video)
        assertEquals(View.VISIBLE, service.find(R.id.controls_container).visibility)
        assertEquals("single_tap" to null, events.last())

        tap(video); tap(video) // a double tap: the small size, top-left corner kept
        idle(300)
        // The small size halves the large one with integer division: 1040/2 = 520 and 585/2 = 292.
        assertEquals(listOf(20, 300, 520, 292), service.state)
        assertEquals(mapOf("enlarged" to false, "oldWidth" to 1040, "oldHeight" to 585, "newWidth" to 520, "newHeight" to 292),
            events.last { it.first == "resized" }.second)

        Thread.sleep(250)
        touch(video, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(video, MotionEvent.ACTION_MOVE, 500f, 300f)
        // The move is (400, 200) from the down point, so x goes from 20 to 420 and y from 300 to
        // 500 while the finger is still down.
        assertEquals(listOf(420, 500), service.state.take(2))
        touch(video, MotionEvent.ACTION_UP, 500f, 300f)
        idle(300)
        // The snap compares the window centre, 420 + 520/2 = 680, with the screen centre 540. The
        // window goes to the right edge, 1080 - 20 - 520 = 540.
        assertEquals(listOf(540, 500), service.state.take(2)) // centre 680 is right of 540
    }

    @Test
    fun buttonsAndOwnerCallsDriveTheWindow() {
        val service = start("aspect_ratio" to 16f / 9f, "x_pos" to 20, "y_pos" to 300)
        tap(service.getVideoView())
        assertEquals(View.GONE, service.find(R.id.play_button).visibility) // playing: pause is offered
        service.find(R.id.pause_button).performClick()
        assertEquals("pause" to null, events.last())
        // The async setters post their work, so the main looper must be idled before the buttons
        // are checked.
        service.setPausedAsync(true)
        idle()
        assertEquals(View.GONE, service.find(R.id.pause_button).visibility)
        service.find(R.id.play_button).performClick()
        assertEquals("play" to null, events.last())
        service.setProgressAsync(30, 120)
        idle()
        // Progress 30 out of 120 shows as 25 on the bar.
        assertEquals(25, (service.find(R.id.progress_bar) as ProgressBar).progress)

        service.updateWindowConfig(1f)
        idle()
        // A ratio of 1 keeps the 1040 width and the top-left corner, so the window becomes
        // 1040x1040.
        assertEquals(listOf(20, 300, 1040, 1040), service.state)
        service.updateWindowConfigAt(0.5625f, 100, 2000)
        idle()
        // For 0.5625 the window is 520x924, since 520/0.5625 = 924.4 is cut down. A y of 2000
        // would put its bottom past 2400, so the window moves up to 1436, while the x of 100 is
        // kept.
        assertEquals(listOf(100, 1436, 520, 924), service.state)
    }

    @Test
    fun closeStopsAndKeepsTheStateThatRememberStateRestores() {
        val service = start("aspect_ratio" to 16f / 9f, "x_pos" to 20, "y_pos" to 300)
        tap(service.getVideoView()); tap(service.getVideoView())
        idle(300)
        service.find(R.id.close_button).performClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(listOf("dismissed", "close"), events.takeLast(2).map { it.first })

        val restored = start("aspect_ratio" to 16f / 9f, "x_pos" to 20, "y_pos" to 300, "remember_state" to true)
        // The remembered small size, 520x292, replaces the 1040x585 computed from the aspect
        // ratio.
        assertEquals(listOf(20, 300, 520, 292), restored.state)
        assertEquals(1, restored.getWindowState()!![5])
    }

    @Test
    fun newWindowLaunchesTheAppAndTheStopBroadcastEndsTheService() {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // With no running processes the app does not count as being in the foreground, so the
        // new-window button has to launch the activity.
        shadowOf(activityManager).setProcesses(emptyList()) // the app is in the background
        val service = start("aspect_ratio" to 16f / 9f)
        tap(service.getVideoView())
        service.find(R.id.new_window_button).performClick()
        assertEquals(listOf("new_window", "dismissed"), events.takeLast(2).map { it.first })
        val launch = shadowOf(service).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // After new_window the service keeps running; only the stop broadcast ends it.
        assertFalse(shadowOf(service).isStoppedBySelf)

        // The broadcast is limited to this package and is delivered on the main looper, so idle
        // must run before the check.
        context.sendBroadcast(Intent("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE").setPackage(context.packageName))
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
