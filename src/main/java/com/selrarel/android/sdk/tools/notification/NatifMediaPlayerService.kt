/*
 * Turns notification button presses into playback commands on the shared SWPlayer instance. Each
 * press arrives as an intent in onStartCommand, which creates the media session and its controller
 * on first use and then maps the intent action to a transport control call. The controller
 * forwards that call to the session callback. The callback drives SWPlayer and rebuilds the
 * notification with the opposite Play or Pause action. handleIntent relies on onStartCommand
 * having created the session first, because it dereferences mController.
 */
package com.selrarel.android.sdk.tools.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.app.NotificationCompat

import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.data.media.SWTrack

/**
 * Foreground service that receives the notification actions and forwards them to a media session
 * driving [SWPlayer].
 */
class NatifMediaPlayerService : Service() {

    @Suppress("unused_parameter")
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    /**
     * Intent actions sent to this service by the notification PendingIntents.
     */
    companion object {
        @JvmField
        var ACTION_PLAY = "action_play"

        @JvmField
        var ACTION_PAUSE = "action_pause"

        var ACTION_NEXT = "action_next"
            private set

        var ACTION_PREVIOUS = "action_previous"
            private set

        @JvmField
        var ACTION_STOP = "action_stop"

        val isNotificationOpened = false
    }

    /**
     * Both stay null until the first onStartCommand. mController is built on mSession's token, so
     * its transport controls land in the callback registered in initMediaSessions.
     */
    private var mSession: MediaSessionCompat? = null
    private var mController: MediaControllerCompat? = null

    override fun onCreate() {
        super.onCreate()

        // The service enters the foreground state as soon as it is created, using notification id
        // 1. From API 26 that notification needs a channel, the one ReactMediaPlayerService uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(NotificationChannel(ReactMediaPlayerService.ANDROID_CHANNEL_ID,
                "Instantiate media player service", NotificationManager.IMPORTANCE_NONE))
        }
        // Id 1 is separate from NOTIFY_ME_ID (8886), so this placeholder does not replace the
        // headset notification.
        startForeground(1, NotificationCompat.Builder(this, ReactMediaPlayerService.ANDROID_CHANNEL_ID)
            .setContentTitle("Media player service")
            .setContentText("Instantiating").build())
    }

    /**
     * Receive the intent values to perform the correct controller action.
     *
     * @param intent received by the service.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null || intent.action == null)
            return

        // Action strings are compared ignoring case, so "ACTION_PLAY" matches ACTION_PLAY just as
        // "action_play" does. An action matching none of the five is ignored.
        val action = intent.action ?: return

        if (action.equals(ACTION_PLAY, ignoreCase = true)) {
            mController!!.transportControls.play()
        } else if (action.equals(ACTION_PAUSE, ignoreCase = true)) {
            mController!!.transportControls.pause()
        } else if (action.equals(ACTION_PREVIOUS, ignoreCase = true)) {
            mController!!.transportControls.skipToPrevious()
        } else if (action.equals(ACTION_NEXT, ignoreCase = true)) {
            mController!!.transportControls.skipToNext()
        } else if (action.equals(ACTION_STOP, ignoreCase = true)) {
            mController!!.transportControls.stop()
        }
    }

    /**
     * Create action for a [NotificationCompat.Builder].
     *
     * @param icon returned with the action.
     * @param title for the action.
     * @param intentAction set on the intent sent back to this service.
     *
     * @return [NotificationCompat.Action] with a configured [PendingIntent]
     */
    private fun generateAction(icon: Int, title: String, intentAction: String): NotificationCompat.Action {


        val intent = Intent(applicationContext, NatifMediaPlayerService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.action = intentAction

        // Every action shares request code 1234, but PendingIntent matching includes the intent
        // action. The "action_play" and "action_pause" intents therefore yield two separate
        // PendingIntents rather than one overwriting the other.
        val pendingIntent = PendingIntent.getService(applicationContext, 1234, intent, 0)

        return NotificationCompat.Action.Builder(icon, title,
            pendingIntent).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A null intent reaches onStartCommand when the system restarts the service without a
        // pending command. In that case every notification this app has posted is cleared before
        // the session is rebuilt.
        if (intent == null) {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as
                    NotificationManager

            notificationManager.cancelAll()
        }

        if (mSession == null)
            initMediaSessions()

        handleIntent(intent)

        // The base implementation's return value decides whether the system restarts the service
        // after its process is killed.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Init the media session and its controller, and register the transport callbacks.
     */
    private fun initMediaSessions() {
        mSession = MediaSessionCompat(applicationContext, "simple player session")
        mController = MediaControllerCompat(applicationContext,
            mSession!!.sessionToken)
        mSession!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()

                // When the player is on error, plain play() is not used. The current track is
                // requested again with the last preview flag, tracklist id and request tag, and no
                // notification is rebuilt in that branch.
                if (!SWPlayer.getDefault().isOnError) {

                    Log.d("FINT YOU 1","track pas null")

                    SWPlayer.getDefault().play()

                    Log.d("Lucie", "onPlay")

                    // After playback starts, the notification offers Pause, so the next tap sends
                    // ACTION_PAUSE back to this service.
                    val action: NotificationCompat.Action = generateAction(android.R.drawable.ic_media_pause,
                        "Pause",
                        ACTION_PAUSE)

                    val track: SWTrack = SWPlayer.getDefault().track

                    // The notification is rebuilt from the track SWPlayer holds at this moment,
                    // together with this session and the single action just generated.
                    NotificationBuilder(applicationContext,
                        mSession!!,
                        track,
                        action,
                        this@NatifMediaPlayerService,
                        SWPlayer.getDefault().isTokenNecessary).execute()
                } else {

                    val isPreview =  SWPlayer.getDefault().forcePreviewInOnlineLastValue

                    SWPlayer.getDefault().playTrack(SWPlayer.getDefault().track.track_id, SWPlayer.getDefault().currentTracklistId, isPreview, SWPlayer.getDefault().previousRequestTag)
                }
            }


            override fun onPause() {
                super.onPause()

                Log.d("Lucie", "onPause")

                SWPlayer.getDefault().pause()

                // Pausing swaps the action to Play, the mirror of onPlay, so the button always
                // offers the opposite of the current state.
                val action: NotificationCompat.Action = generateAction(android.R.drawable.ic_media_play, "Play",
                    ACTION_PLAY)

                NotificationBuilder(applicationContext, mSession!!,
                    SWPlayer.getDefault().track, action,
                    this@NatifMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                Log.d("Lucie", "onSkipToNext")

                // The track switch is delegated to SWPlayer's next-button handling. The
                // notification is then rebuilt from whatever track SWPlayer holds afterwards, with
                // Pause offered.
                SWPlayer.getDefault().fireOnNextButtonClick()

                val action: NotificationCompat.Action = generateAction(android.R.drawable.ic_media_pause,
                    "Pause",
                    ACTION_PAUSE)


                NotificationBuilder(applicationContext,
                    mSession!!,
                    SWPlayer.getDefault().track,
                    action,
                    this@NatifMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                Log.d("Lucie", "onSkipToPrevious")

                // Mirrors onSkipToNext: SWPlayer's previous-button handling runs first, then the
                // notification is rebuilt from SWPlayer's current track with Pause offered.
                SWPlayer.getDefault().fireOnPreviousButtonClick()

                val action: NotificationCompat.Action = generateAction(android.R.drawable.ic_media_pause,
                    "Pause",
                    ACTION_PAUSE)

                NotificationBuilder(applicationContext,
                    mSession!!,
                    SWPlayer.getDefault().track,
                    action,
                    this@NatifMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onStop() {
                super.onStop()
                Log.d("NatifMediaPlayerService", "onStop")

                // The flag is set before stop() runs, even when the player is not playing. From
                // this point isPlayerNotificationOn returns false.
                SWPlayer.getDefault().hasBeenStopped = true

                if (SWPlayer.getDefault().isPlaying()) {
                    SWPlayer.getDefault().stop()
                }

                val serviceIntent = Intent(applicationContext, NatifMediaPlayerService::class.java)

                // Stopping the service ends its foreground state. The cancelAll that follows
                // removes the foreground notification and the media notification together.
                stopService(serviceIntent)

                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as
                        NotificationManager

                notificationManager.cancelAll()
            }

            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
            }

            override fun onSetRating(rating: RatingCompat) {
                super.onSetRating(rating)
            }
        })
    }

    override fun onUnbind(intent: Intent): Boolean {
        mSession!!.release()
        return super.onUnbind(intent)
    }

    /**
     * The service is only started, never bound, so onUnbind does not run: the session is released
     * here.
     */
    override fun onDestroy() {
        // The safe call covers a service destroyed before any onStartCommand created the session.
        mSession?.release()
        super.onDestroy()
    }
}
