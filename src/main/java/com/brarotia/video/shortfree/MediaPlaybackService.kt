/*
 * Runs a foreground Android service that plays a show's media from a URL with MediaPlayer, keeps
 * an ongoing notification for it, and mirrors play, pause and stop into a MediaSessionCompat so
 * system media controls and notification buttons reach it. Intents whose actions come from
 * PlaybackAction drive it through onStartCommand: START posts a plain notification, UPDATE resets
 * the player to a new URL and then decodes artwork to publish metadata and a media-style
 * notification, UPDATE_POSITION seeks, PLAY_PAUSE toggles through the session's transport
 * controls, and STOP ends the service. Session callbacks send the current showId to Flutter over
 * the shared companion methodChannel, which must be assigned from outside or those calls are
 * skipped. onCreate must run first because it creates the session and player, and onDestroy
 * cancels both coroutine jobs before releasing them. Every startForeground call catches a refusal,
 * reports it to Crashlytics and asks the service to stop.
 */
package com.brarotia.video.shortfree

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import playback.PlaybackAction

class MediaPlaybackService : Service() {

    companion object {
        /**
         * Static, so it is shared by every instance and outlives the service; while it is null the
         * safe-call invokeMethod lines in the session callbacks do nothing, and playback still
         * works without telling the Flutter side.
         */
        var methodChannel: MethodChannel? = null
    }

    /**
     * Assigned in onCreate and read by almost every method, so nothing may reach it before
     * onCreate has run.
     */
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Nullable so onDestroy can drop it after release; every use goes through a safe call and
     * becomes a no-op once it is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val channelId = "MediaPlaybackServiceChannel"
    /**
     * Every startForeground call uses this same id, so each later notification replaces the one
     * already shown instead of adding a second.
     */
    private val notificationId = 1
    /**
     * Parent of serviceScope; cancelling it in onDestroy cancels the UPDATE preparation and
     * artwork coroutines that are still running.
     */
    private val serviceJob = Job()        // Parent job
    private val serviceScope =
        CoroutineScope(Dispatchers.IO + serviceJob)  // Coroutine scope to run coroutines in service
    private lateinit var lastIntent: Intent // Create a variable to store the last received intent
    /** The UPDATE preparation still running; the next UPDATE cancels it and waits for its end. */
    private var updateJob: Job? = null
    /**
     * Stays empty until a START or UPDATE intent supplies EXTRA_SHOW_ID; it goes into the tap
     * payload and the play and pause channel calls, and the player error listener resets it to
     * empty.
     */
    private var showId: String = ""
    private val mediaEventAction = "com.brarotia.video.shortfree.MEDIA_EVENT"


    /**
     * A SupervisorJob, so the failure of one child does not cancel its siblings or the job itself.
     */
    private val playbackJob = SupervisorJob() // For playback control
    private val playbackScope = CoroutineScope(Dispatchers.Main + playbackJob)


    /**
     * Builds the plain ongoing notification used to enter foreground before any artwork exists. A
     * tap opens MainActivity with a bundle under "notification_payload" holding the current
     * showId. With no title the notification has no content text; with title "Drama" and episode 3
     * the text is "Drama | Ep 3".
     */
    private fun createMediaNotification(showTitle: String? = null, episode: Int = 0): Notification {
        val payload = Bundle().apply {
            putString("showId", showId)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("notification_payload", payload)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT is shared with buildPlaybackNotification, so
        // both notifications use one PendingIntent whose extras come from whichever was built
        // last.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Build a minimal media notification
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Continue Watching")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)                 // not cancelable
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

// Refresh content text when provided
        if (showTitle != null) builder.setContentText("$showTitle | Ep $episode")
        return builder.build()
    }


    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel()
// Initialize MediaSession
        mediaSession = MediaSessionCompat(this, "MediaPlaybackService")
// Initialize MediaPlayer
        mediaPlayer = MediaPlayer()

        // Enters foreground at once with the plain notification. A SecurityException, or on API 31
        // and later a ForegroundServiceStartNotAllowedException, is reported and stops the
        // service; any other exception is rethrown and fails creation.
        try {
            val notification = createMediaNotification()
            startForeground(notificationId, notification)
        } catch (se: SecurityException) {
            FirebaseCrashlytics.getInstance().recordException(se)
            Log.e("MediaPlaybackService", "startForeground denied in onCreate", se)
            // stopSelf only requests the stop, so the rest of onCreate still runs and the session
            // and its callback are still set up until onDestroy.
            stopSelf()
        } catch (e: Exception) {
            // ForegroundServiceStartNotAllowedException is API 31+; handle defensively
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.w("MediaPlaybackService", "startForeground not allowed in onCreate (background start): ${e.message}")
                stopSelf()
            } else {
                throw e
            }
        }


// Set initial PlaybackState
        updatePlaybackState(false, 0L)
// Set MediaSession Callback for handling playback interactions
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            // Reached through the session's transport controls, including the PLAY_PAUSE intent.
            // The position comes from the session's last published state rather than the player,
            // so the reported position carries on from the last updatePlaybackState call.
            override fun onPlay() {
                super.onPlay()
                try {
                    mediaPlayer?.start()
                    Log.d("MediaPlayerState", "onPlay called")
                    methodChannel?.invokeMethod("onNotificationPlay", showId)
                    // Current playback position
                    val position = mediaSession.controller.playbackState.position
                    updatePlaybackState(true, position)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("MediaPlaybackService", "Error in onPlay", e)
                }
            }

            // Also runs when playback completes, because the completion listener pauses through
            // the transport controls. The position is read from the player; with no player it is
            // reported as 0.
            override fun onPause() {
                super.onPause()
                try {
                    mediaPlayer?.pause()
                    cancelPlaybackJob()
                    methodChannel?.invokeMethod("onNotificationPaused", showId)
                    // Current playback position
                    val position = mediaPlayer?.currentPosition?.toLong() ?: 0L
                    updatePlaybackState(false, position)

                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("MediaPlaybackService", "Error in onPause", e)
                }
            }

            // Stops the player and requests the service stop without notifying Flutter or
            // publishing a new state; the player and session are released only in onDestroy.
            override fun onStop() {
                super.onStop()
                try {
                    Log.d("MediaSession", "onStop called")
                    mediaPlayer?.stop()
                    cancelPlaybackJob()
                    stopSelf()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("MediaPlaybackService", "Error in onStop", e)
                }
            }
        })
// Handle media buttons and transport controls
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
    }

    /**
     * Both jobs are cancelled before the player and session are released. Afterwards mediaPlayer
     * is null, so the safe calls elsewhere in the class do nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
// Cancel the coroutine scope when service is destroyed
        serviceJob.cancel()
        playbackJob.cancel()
// Release the player
        mediaPlayer?.release()
        mediaPlayer = null
// Release the MediaSession
        mediaSession.isActive = false
        mediaSession.release()
    }

    /**
     * Binding is refused, so clients control the service only through start intents.
     */
    override fun onBind(intent: Intent): IBinder? = null


    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after its
     * process is killed unless intents are still pending. An intent that matches no branch is
     * ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Defensive: intent can be null when service restarts
        if (intent == null) {
            FirebaseCrashlytics.getInstance().log("MediaPlaybackService: received null intent in onStartCommand")
            Log.w("MediaPlaybackService", "Received null intent, service started but doing nothing")
            return START_NOT_STICKY
        }

        lastIntent = intent
        when (intent.action) {
            // Deactivating the session removes it from the system media controls before the stop
            // request; onDestroy does the releasing.
            PlaybackAction.ACTION_STOP.action -> {
                mediaSession.isActive = false
                stopSelf()
                return START_NOT_STICKY
            }

            // Changes only showId and the notification text and leaves the player and session
            // untouched. The title defaults to "Media Playing" and the episode to 0.
            PlaybackAction.ACTION_START.action -> {
                showId = intent.getStringExtra("EXTRA_SHOW_ID") ?: ""
                val showTitle = intent.getStringExtra("EXTRA_SHOW_TITLE") ?: "Media Playing"
                val episode = intent.getIntExtra("EXTRA_EPISODE", 0)


                // Calling startForeground again with the same id updates the visible notification;
                // if it is refused, the service stops and the method returns at once.
                try {
                    val notification = createMediaNotification(showTitle, episode)
                    startForeground(notificationId, notification)
                } catch (se: SecurityException) {
                    // User or system denied the ability to start foreground service.
                    FirebaseCrashlytics.getInstance().recordException(se)
                    Log.e("MediaPlaybackService", "startForeground denied in ACTION_START", se)
                    stopSelf()
                    return START_NOT_STICKY
                } catch (e: Exception) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Log.w("MediaPlaybackService", "startForeground not allowed in ACTION_START (background start): ${e.message}")
                        stopSelf()
                        return START_NOT_STICKY
                    } else {
                        throw e
                    }
                }



            }

            // Needs all three: image bytes, a media URL and a live player. If any one is missing,
            // only showId changes and nothing else happens.
            PlaybackAction.ACTION_UPDATE.action -> {
                showId = intent.getStringExtra("EXTRA_SHOW_ID") ?: ""
                val showTitle = intent.getStringExtra("EXTRA_SHOW_TITLE") ?: "Media Playing"
                val episode = intent.getIntExtra("EXTRA_EPISODE", 0)
                val imageBytes = intent.getByteArrayExtra("EXTRA_IMAGE")
                val duration = intent.getLongExtra("EXTRA_DURATION", 0L)
                val startAt = intent.getLongExtra("EXTRA_POSITION", 0L)
                val mediaUrl = intent.getStringExtra("EXTRA_MEDIA_URL")




                if (imageBytes != null && mediaUrl != null && mediaPlayer != null) {
                    // Prepare MediaPlayer with the new URL
                    val previousUpdate = updateJob
                    updateJob = serviceScope.launch {
                        // One UPDATE prepares the player at a time, so a reset never meets a
                        // preparation that is still running.
                        previousUpdate?.cancelAndJoin()
                        // CancellationException is rethrown so that cancelling serviceScope still
                        // stops the coroutine. IOException from setDataSource and
                        // IllegalStateException from a call made in the wrong player state stop
                        // the service; other exception types are not caught here.
                        try {
                            // Reset the player before setting a new data source
                            mediaPlayer?.reset()

                            // Set data source on IO
                            withContext(Dispatchers.IO) {
                                mediaPlayer?.setDataSource(mediaUrl)
                            }

                            // Prepare on main thread
                            withContext(Dispatchers.Main) {
                                // The listeners are set again on every UPDATE and replace the
                                // previous ones. The prepared listener only seeks and never calls
                                // start, so playback begins only when onPlay runs.
                                mediaPlayer?.apply {
                                    setOnPreparedListener {
                                        // startAt is in milliseconds and is used only when it is
                                        // positive; for example, 90000 seeks to 1:30.
                                        if (startAt > 0) seekTo(startAt.toInt())
                                    }
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not then call the completion listener. The player is
                                    // reset and the session shows paused at 0 with showId cleared.
                                    setOnErrorListener { _, what, extra ->
                                        val e = RuntimeException("MediaPlayer error: what=$what extra=$extra")
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                        Log.w("MediaPlaybackService", "MediaPlayer error: what=$what extra=$extra")
                                        // Reset player and service state
                                        reset()
                                        // Clear internal state
                                        this@MediaPlaybackService.showId = ""
                                        cancelPlaybackJob()
                                        updatePlaybackState(false, 0L)
                                        true // consume the error
                                    }
                                    // When the media ends, pausing through the transport controls
                                    // runs onPause, which pauses the player, notifies Flutter and
                                    // publishes the final position.
                                    setOnCompletionListener {
                                        mediaSession.controller.transportControls.pause()
                                    }
                                    // prepareAsync returns at once, so the artwork and
                                    // notification step that follows runs before preparation has
                                    // finished.
                                    prepareAsync()
                                }
                            }

                            // Load artwork and update the notification
                            loadArtworkAndNotify(showId, showTitle, episode, imageBytes, startAt, duration)

                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: IOException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Log.e("MediaPlaybackService", "Error preparing media: IO error", e)
                            stopSelf()
                        } catch (e: IllegalStateException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Log.e("MediaPlaybackService", "Error preparing media: player state error", e)
                            stopSelf()
                        }
                    }
                }
            }

            // Seeks the player and publishes the state that was passed in. isPlaying is only
            // reported here and does not start or pause the player. toInt keeps positions correct
            // only up to Int.MAX_VALUE ms, which is about 24.8 days.
            PlaybackAction.ACTION_UPDATE_POSITION.action -> {
                try {
                    val position = intent.getLongExtra("EXTRA_POSITION", 0L)
                    val isPlaying = intent.getBooleanExtra("EXTRA_IS_PLAYING", false)
                    mediaPlayer?.seekTo(position.toInt())
                    updatePlaybackState(isPlaying, position)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e("MediaPlaybackService", "Error in ACTION_UPDATE_POSITION", e)
                }
            }

            // The toggle goes by the session state, not the player, and a missing state counts as
            // not playing, so play is sent. Going through transport controls means the same
            // callbacks run as for the system media buttons.
            PlaybackAction.ACTION_PLAY_PAUSE.action -> {
                // Handle play/pause action
                val isPlaying = mediaSession.controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING
                if (isPlaying) {
                    mediaSession.controller.transportControls.pause()
                } else {
                    mediaSession.controller.transportControls.play()
                }

            }
        }

        return START_NOT_STICKY
    }


    /**
     * Swiping the app's task away requests the service stop, and onDestroy then releases the
     * player and session.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Called when the user removes the app's task
        Log.d("MediaPlaybackService", "Task removed by user, stopping service.")

        // Clean up and stop the service
        stopSelf()

        super.onTaskRemoved(rootIntent)
    }

    /**
     * Runs on every onCreate. Re-creating an existing channel id only updates its name and
     * description, so the importance and the disabled sound and vibration take effect only when
     * the channel is first created.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            channelId,
            "Mini Player",
            NotificationManager.IMPORTANCE_DEFAULT
        )
// Disable sound and vibration for the notification channel
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.description = "Media controls"
        val manager = getSystemService(NotificationManager::class.java)
        manager!!.createNotificationChannel(channel)
    }

    /**
     * Decodes the artwork, publishes metadata, sets the state to paused at the given position,
     * activates the session, and then enters foreground again with the media-style notification.
     * The paused state is set before the notification is built, so its button shows Play.
     */
    private fun loadArtworkAndNotify(
        showId: String, title: String,
        episode: Int,
        imageBytes: ByteArray,
        position: Long,
        duration: Long
    ) {
        // Runs as its own coroutine, so the UPDATE coroutine that called it does not wait for it.
        serviceScope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // decodeByteArray returns null for bytes it cannot decode; updateMediaMetadata
                    // then uses the app icon, and the notification has no large icon.
                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                }
                updateMediaMetadata(title, "Ep $episode", duration, bitmap)
                updatePlaybackState(false, position)
                // An active session is what lets system media controls and media buttons reach the
                // callbacks set in onCreate.
                mediaSession.isActive = true
                val notification = buildPlaybackNotification(
                    showId = showId,
                    title = title,
                    subtitle = "Ep $episode",
                    largeIcon = bitmap
                )
                // Only the startForeground call is switched to Main; the metadata and session
                // steps before it run on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    try {
                        startForeground(notificationId, notification)
                    } catch (se: SecurityException) {
                        FirebaseCrashlytics.getInstance().recordException(se)
                        Log.e("MediaPlaybackService", "startForeground denied in launchNotificationJob", se)
                        stopSelf()
                    } catch (e: Exception) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                            FirebaseCrashlytics.getInstance().recordException(e)
                            Log.w("MediaPlaybackService", "startForeground not allowed in launchNotificationJob: ${e.message}")
                            stopSelf()
                        } else {
                            throw e
                        }
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is rethrown so that cancelling serviceScope still ends
                // this coroutine; any other failure, including one rethrown from the foreground
                // step, is reported and stops the service.
                throw e
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("MediaPlaybackService", "Error in notification job", e)
                stopSelf()
            }
        }
    }

    /**
     * artist holds the episode label, such as "Ep 3". duration is passed through unchanged and is
     * 0 when the intent has no EXTRA_DURATION.
     */
    private fun updateMediaMetadata(
        title: String,
        artist: String,
        duration: Long,
        bitmap: Bitmap?,
    ) {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        Log.d("MediaMetadata", "Duration $duration bitmap: $bitmap")

// --- Set the artwork ---
        if (bitmap != null) {
// If you have a bitmap from a URL or byte array, use it directly.
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
        } else {
// Fallback to a drawable resource if no image is provided.
            val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.app_icon)
            metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon)
        }

        mediaSession.setMetadata(metadata.build())
    }

    /**
     * The play or pause icon and label are chosen from the session state when the notification is
     * built. It is rebuilt only in loadArtworkAndNotify, so the button does not change later when
     * onPlay or onPause run.
     */
    private fun buildPlaybackNotification(
        showId: String,
        title: String,
        subtitle: String,
        largeIcon: Bitmap?
    ): Notification {

        // --- 1. Create the Intent that opens MainActivity ---
        val payload = Bundle().apply {
            putString("showId", showId)
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("notification_payload", payload)
        }

        val openPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Check if currently playing
        val isPlaying =
            mediaSession.controller.playbackState?.state == PlaybackStateCompat.STATE_PLAYING

        // With the state set to paused just before this call, this always resolves to the play
        // icon here.
        val playPauseIcon =
            if (isPlaying)
                android.R.drawable.ic_media_pause
            else
                android.R.drawable.ic_media_play

        val playPauseTitle =
            if (isPlaying) "Pause" else "Play"

        // Proper Play/Pause PendingIntent
        val playPauseIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, MediaPlaybackService::class.java)
                .setAction(PlaybackAction.ACTION_PLAY_PAUSE.action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Added first, so index 0 in setShowActionsInCompactView refers to it.
        // Its request code 1 keeps its PendingIntent separate from the content intent's code 0.
        val playPauseAction = NotificationCompat.Action(
            playPauseIcon,
            playPauseTitle,
            playPauseIntent
        )

        // ---- STOP ACTION ----
        val stopIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, MediaPlaybackService::class.java)
                .setAction(PlaybackAction.ACTION_STOP.action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )

        val stopAction = NotificationCompat.Action(
            android.R.drawable.ic_media_pause,
            "Stop",
            stopIntent
        )

        // ---- Build notification ----
        return NotificationCompat.Builder(this, channelId)

            .setContentTitle(title)
            .setContentText(subtitle)
            .setLargeIcon(largeIcon)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .addAction(playPauseAction)
            .addAction(stopAction)
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0)
            )
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Cancels only the children, so playbackJob stays active and playbackScope can still launch
     * afterward.
     */
    private fun cancelPlaybackJob() {
        playbackJob.cancelChildren()
    }

    /**
     * Only PLAYING or PAUSED at speed 1.0 is published, and the advertised actions are play/pause
     * and stop. The session records when the state was set, so controllers can estimate the
     * elapsed time from the snapshot position.
     */
    private fun updatePlaybackState(isPlaying: Boolean, position: Long) {
        // Define the state based on the isPlaying flag
        val state = if (isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }

        // Build the PlaybackStateCompat object
        val playbackState = PlaybackStateCompat.Builder()
            .setState(state, position, 1.0f)
            .setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_STOP
            )
            .build()

        // Set the new playback state on the MediaSession
        mediaSession.setPlaybackState(playbackState)
    }

}
