/*
 * Tests MediaPlaybackService, which turns intents carrying PlaybackAction values into a foreground
 * notification, a MediaSession, a MediaPlayer and calls on a Flutter MethodChannel. Three custom
 * shadows make Robolectric hand transport controls to the session callback on its handler and let
 * controllers read back the metadata the session last published, so notification actions can be
 * followed through the session. Each test builds the service fresh, captures the player
 * Robolectric creates and records channel calls from a Dart-side handler. Helpers send intents
 * straight to onStartCommand, then idle the main looper until a condition holds.
 */
package com.brarotia.video.shortfree

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import playback.PlaybackAction

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaPlaybackServiceTest.RoutedSession::class, MediaPlaybackServiceTest.RoutedController::class,
    MediaPlaybackServiceTest.RoutedTransportControls::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding: bytes that aren't an image give no bitmap
class MediaPlaybackServiceTest {
    /**
     * Robolectric's media sessions drop what they are given; like the system, hand transport controls to the
     * session's callback and its metadata to its controllers.
     */
    @Implements(MediaSession::class)
    class RoutedSession : ShadowMediaSession() {
        /**
         * The real MediaSession behind this shadow, whose token keys the registry.
         */
        @RealObject lateinit var session: MediaSession
        var callback: MediaSession.Callback? = null
        /**
         * Stays on the main looper when setCallback is given no handler.
         */
        var handler = Handler(Looper.getMainLooper())
        var published: MediaMetadata? = null

        @Implementation
        protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
            this.callback = callback
            handler?.let { this.handler = it }
            // Registers on each setCallback, replacing any earlier shadow under the same token;
            // the companion map is shared by every test in the run.
            sessions[session.sessionToken] = this
        }

        @Implementation
        protected fun setMetadata(metadata: MediaMetadata?) {
            published = metadata
        }

        companion object { val sessions = HashMap<MediaSession.Token, RoutedSession>() }
    }

    @Implements(MediaController::class)
    class RoutedController : ShadowMediaController() {
        @RealObject lateinit var controller: MediaController

        @Implementation
        override fun getMetadata(): MediaMetadata? = RoutedSession.sessions[controller.sessionToken]?.published
    }

    @Implements(MediaController.TransportControls::class)
    class RoutedTransportControls {
        @RealObject lateinit var controls: MediaController.TransportControls

        private fun dispatch(call: (MediaSession.Callback) -> Unit) {
            // TransportControls is an inner class, so its outer MediaController is read from the
            // synthetic this$0 field to find the session.
            val controller = controls.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(controls) as MediaController
            // getValue throws if that session never set a callback.
            val session = RoutedSession.sessions.getValue(controller.sessionToken)
            // Posting to the session's handler delivers asynchronously, so callers must idle that
            // looper before effects show.
            session.handler.post { session.callback?.let(call) }
        }

        /**
         * Only play and pause are routed by this shadow.
         */
        @Implementation fun play() = dispatch { it.onPlay() }
        @Implementation fun pause() = dispatch { it.onPause() }
    }

    private val url = "https://media.example/show/ep3.mp4"
    /**
     * Method name and arguments of each call that reached the Dart side, in order.
     */
    private val calls = mutableListOf<Pair<String, Any?>>()
    private lateinit var controller: ServiceController<MediaPlaybackService>
    private lateinit var player: MediaPlayer

    @Before
    fun setUp() {
        // Registers the URL with a 600 000 ms duration so ShadowMediaPlayer can prepare it; the
        // second argument is its preparation delay, zero.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // Captures each MediaPlayer as it is constructed, so player is always the latest one.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // The Flutter side of the channel, as the engine would connect it
        val messenger = DartMessenger()
        // Answers success so the service's invokeMethod completes.
        MethodChannel(messenger.dartSide, "media").setMethodCallHandler { call, result ->
            calls += call.method to call.arguments
            result.success(null)
        }
        // The channel field is static, so tearDown clears it.
        MediaPlaybackService.methodChannel = MethodChannel(messenger.platformSide, "media")
        // create() runs onCreate only; commands arrive through send().
        controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
    }

    @After
    fun tearDown() {
        MediaPlaybackService.methodChannel = null
        ShadowMediaPlayer.resetStaticState()
    }

    private val service get() = controller.get()
    /**
     * The notification last passed to startForeground.
     */
    private val notification: Notification get() = shadowOf(service).lastForegroundNotification

    /**
     * Calls onStartCommand directly, with flags 0 and startId 1.
     */
    private fun send(action: PlaybackAction, extras: Intent.() -> Unit = {}) =
        service.onStartCommand(Intent(service, MediaPlaybackService::class.java).setAction(action.action).apply(extras), 0, 1)

    private fun idleUntil(condition: () -> Boolean) {
        // Up to 250 rounds 20 ms apart, about five seconds, idling the main looper before each
        // check so posted work runs.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Encodes a blank width-by-width bitmap as PNG, so the decoded album art width can be checked.
     */
    private fun png(width: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** UPDATE as the host sends it; returns a controller of the session that the media notification names. */
    private fun update(image: ByteArray): MediaControllerCompat {
        send(PlaybackAction.ACTION_UPDATE) {
            putExtra("EXTRA_SHOW_ID", "show-7"); putExtra("EXTRA_SHOW_TITLE", "Drama"); putExtra("EXTRA_EPISODE", 3)
            putExtra("EXTRA_IMAGE", image); putExtra("EXTRA_MEDIA_URL", url)
            // 90 000 ms is where the player is expected to be after preparing.
            putExtra("EXTRA_DURATION", 600_000L); putExtra("EXTRA_POSITION", 90_000L)
        }
        // The session extra in the notification shows the session exists before the field is read.
        idleUntil { notification.extras.containsKey(NotificationCompat.EXTRA_MEDIA_SESSION) }
        // The session is private, so reflection reads it.
        val session = MediaPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
        return (session.get(service) as MediaSessionCompat).controller
    }

    @Test
    fun startPostsTheShowNotificationThatOpensMainActivity() {
        send(PlaybackAction.ACTION_START) {
            putExtra("EXTRA_SHOW_ID", "show-7"); putExtra("EXTRA_SHOW_TITLE", "Drama"); putExtra("EXTRA_EPISODE", 3)
        }
        assertEquals("Continue Watching", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Drama | Ep 3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent wrapped by the content PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("show-7", tap.getBundleExtra("notification_payload")!!.getString("showId"))
    }

    @Test
    fun updatePreparesSeeksAndPublishesMetadataWithAPlayAction() {
        val session = update(png(64))
        idleUntil { shadowOf(player).state == ShadowMediaPlayer.State.PREPARED && player.currentPosition == 90_000 }
        val metadata = session.metadata
        assertEquals("Drama", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Ep 3", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals(600_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        // 64 is the PNG width from png(64), so the image bytes were decoded.
        assertEquals(64, metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)
        // Prepared but not started, so the session reports paused at the seek position.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        assertEquals(90_000L, session.playbackState.position)
        assertEquals(listOf("Play", "Stop"), notification.actions.map { it.title.toString() })
        assertEquals("Ep 3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aSecondUpdateWhileTheFirstPreparesReplacesItWithoutStoppingTheService() {
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) // wrong-state calls throw, as on a device
        val nextUrl = "https://media.example/show/ep4.mp4"
        // A second source, registered like the first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nextUrl), ShadowMediaPlayer.MediaInfo(600_000, 0))
        // Episode 3, then episode 4, sent back to back.
        for ((episode, media) in listOf(3 to url, 4 to nextUrl)) {
            send(PlaybackAction.ACTION_UPDATE) { putExtra("EXTRA_EPISODE", episode); putExtra("EXTRA_IMAGE", png(8)); putExtra("EXTRA_MEDIA_URL", media) }
            // Each may take its source before the main thread runs anything, as when the user switches quickly
            repeat(25) { if (shadowOf(player).dataSource != DataSource.toDataSource(media)) Thread.sleep(20) }
        }
        // Passes only once the player is prepared and the notification shows the second episode,
        // meaning the later update won.
        idleUntil { shadowOf(player).state == ShadowMediaPlayer.State.PREPARED &&
            shadowOf(service).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Ep 4" }
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun updateFallsBackToTheAppIconAndNeedsImageAndUrl() {
        // Three bytes that no decoder accepts; the fallback icon's art is 48 px wide here.
        val session = update(byteArrayOf(1, 2, 3))
        assertEquals(48, session.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)

        // No image this time; the first update's title, player and position must stay.
        send(PlaybackAction.ACTION_UPDATE) { putExtra("EXTRA_SHOW_ID", "show-8"); putExtra("EXTRA_MEDIA_URL", url) }
        // Play-pause now reports the new show id to the channel.
        send(PlaybackAction.ACTION_PLAY_PAUSE)
        idleUntil { calls.isNotEmpty() }
        // The UPDATE without an image changed the show id alone
        assertEquals("onNotificationPlay" to "show-8", calls.single())
        assertEquals("Drama", session.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        // The first update's seek to 90 000 ms still holds.
        assertEquals(90_000, player.currentPosition)
    }

    @Test
    fun playPauseTogglesThroughTheSessionAndTellsTheChannel() {
        val session = update(png(8))
        idleUntil { shadowOf(player).state == ShadowMediaPlayer.State.PREPARED }
        // From paused, the first toggle starts playback and calls onNotificationPlay.
        send(PlaybackAction.ACTION_PLAY_PAUSE)
        idleUntil { calls.isNotEmpty() }
        assertTrue(player.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)

        send(PlaybackAction.ACTION_PLAY_PAUSE)
        // The second toggle pauses; the wait is for the second channel call.
        idleUntil { calls.size == 2 }
        assertFalse(player.isPlaying)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.playbackState.state)
        assertEquals(listOf("onNotificationPlay" to "show-7", "onNotificationPaused" to "show-7"), calls)
    }

    @Test
    fun updatePositionSeeksAndPublishesTheGivenState() {
        val session = update(png(8))
        idleUntil { shadowOf(player).state == ShadowMediaPlayer.State.PREPARED }
        // The given position and playing flag are expected to be published as given.
        send(PlaybackAction.ACTION_UPDATE_POSITION) { putExtra("EXTRA_POSITION", 120_000L); putExtra("EXTRA_IS_PLAYING", true) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(120_000, player.currentPosition)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
        assertEquals(120_000L, session.playbackState.position)
    }

    @Test
    fun stopAndTaskRemovalEndTheServiceAndANullIntentOnlyLogs() {
        // A null intent returns START_NOT_STICKY and logs, without stopping the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertTrue(ShadowLog.getLogsForTag("MediaPlaybackService").any { it.msg.contains("null intent") })

        send(PlaybackAction.ACTION_STOP)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A separate instance, since the first has already stopped itself.
        val other = Robolectric.buildService(MediaPlaybackService::class.java).create().get()
        // Removing the task stops this service too.
        other.onTaskRemoved(Intent())
        assertTrue(shadowOf(other).isStoppedBySelf)
    }
}
