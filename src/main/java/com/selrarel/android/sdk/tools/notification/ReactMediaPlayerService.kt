/*
 * Runs a started Android service that owns a media session and a controller bound to that
 * session's token. Notification buttons send intents back to the service. onStartCommand passes
 * them to handleIntent, which turns each action string into a transport-control call. The
 * controller delivers that call to the session callback. The callback drives the shared SWPlayer,
 * sends React events for skips and rebuilds the notification with the opposite play or pause
 * button. initMediaSessions must run before any intent is handled, because handleIntent
 * dereferences mController with !!.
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
import android.os.Process
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.tools.ReactEventSender

/**
 * Service for MediaPlayer notification and queue management from notification
 */
class ReactMediaPlayerService  : Service()  {

    companion object {

        @JvmField
        val ANDROID_CHANNEL_ID = "ReactMediaPlayerService"

        private val TAG = ReactMediaPlayerService::class.java.simpleName

        @JvmField
        val ACTION_PAUSE = "action_pause"
        @JvmField
        val ACTION_PLAY = "action_play"
        @JvmField
        val ACTION_PREVIOUS = "action_previous"
        @JvmField
        val ACTION_NEXT = "action_next"
        @JvmField
        val ACTION_STOP = "action_stop"

        /**
         * Static, so every instance of the service shares one value. The skip callbacks
         * dereference it with !!, so it must be non-null before next or previous fires, or they
         * throw.
         */
        @JvmField
        var reactContext: ReactContext? = null
    }


    /**
     * Created in onCreate and released in onUnbind or onDestroy.
     */
    private var mSession: MediaSessionCompat? = null
    /**
     * Calls on its transportControls are delivered to the callback that initMediaSessions installs
     * on mSession.
     */
    private var mController: MediaControllerCompat? = null

    /**
     * Matching ignores case, so "Action_Next" still reaches skipToNext. A null intent, a null
     * action or an unknown action does nothing.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null || intent.action == null) return

        val action = intent.action!!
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
     * Every PendingIntent uses request code 1, so only the action string tells them apart;
     * Intent.filterEquals compares actions, so Play, Pause and the others each get their own
     * PendingIntent. Tapping the button delivers the intent to onStartCommand.
     */
    private fun generateAction(icon: Int, title: String, intentAction: String): NotificationCompat.Action {
        val intent = Intent(applicationContext, ReactMediaPlayerService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.action = intentAction
        val pendingIntent = PendingIntent.getService(applicationContext, 1, intent, 0)
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }


    //must be override
    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients cannot bind, so the service works only when started.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // The session is set up first, so the controller exists before the first onStartCommand
        // calls handleIntent.
        initMediaSessions()

        // On Android O and later, a service started in the foreground must call startForeground
        // promptly. A silent channel (IMPORTANCE_NONE) and a placeholder notification with id 1
        // meet that requirement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = NotificationChannel(ANDROID_CHANNEL_ID,
                    "Instantiate media player service", NotificationManager.IMPORTANCE_NONE)
            notificationManager.createNotificationChannel(notificationChannel)
            startForeground(1, NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                    .setContentTitle("Media player service")
                    .setContentText("Instantiating").build()
            )
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This literal "stop" is not ACTION_STOP ("action_stop"). The notification's stop button
        // therefore reaches the callback through handleIntent, not through this branch. A null
        // intent also cancels every notification of the app.
        if (intent == null || intent.action == "stop") {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }

        // Repeated on every start command, so each start keeps the service in the foreground with
        // notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(ANDROID_CHANNEL_ID,
                    "Instantiate media player service", NotificationManager.IMPORTANCE_NONE)
            notificationManager.createNotificationChannel(notificationChannel)
            startForeground(1, NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                    .setContentTitle("Media player service")
                    .setContentText("Instantiating").build()
            )
        }

        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initMediaSessions() {

        mSession = MediaSessionCompat(applicationContext, "simple player session")
        // The controller is built from the session token before the callback is attached. It holds
        // no callback of its own; it only forwards to the session.
        mController = MediaControllerCompat(applicationContext, mSession!!.sessionToken)
        // These flags let the session receive media-button and transport-control events.
        mSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mSession!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()

                // When the player is not in error, playback resumes and the notification is
                // rebuilt with a Pause button. Otherwise the current track is requested again with
                // the last force-preview value, tracklist id and request tag.
                if (!SWPlayer.getDefault().isOnError) {
                    Log.d("FINT YOU 2","track pas null")
                    SWPlayer.getDefault().play()
                    Log.d("Wendel", "onPlay")
                    val action = generateAction(android.R.drawable.ic_media_pause, "Pause", NatifMediaPlayerService.ACTION_PAUSE)
                    // isTokenNecessary is dereferenced with !!, so it must be set before playback
                    // starts.
                    NotificationBuilder(applicationContext,mSession!!, SWPlayer.getDefault().track, action, this@ReactMediaPlayerService,SWPlayer.getDefault().isTokenNecessary!!).execute()
                }else{
                    val forcePreviewValue: Boolean = SWPlayer.getDefault().forcePreviewInOnlineLastValue
                    val track = SWPlayer.getDefault().track
                    if (track != null) {
                        SWPlayer.getDefault().playTrack(track.track_id, SWPlayer.getDefault().currentTracklistId,forcePreviewValue, SWPlayer.getDefault().previousRequestTag)
                    } else {
                        Log.e(TAG, "Track is null but should not be at this point")
                    }
                }
            }

            override fun onPause() {
                super.onPause()

                Log.d("Wendel", "onPause track")
                // Pauses only while playing. The notification is rebuilt with a Play button either
                // way, so the button flips between play and pause.
                if (SWPlayer.getDefault().isPlaying) SWPlayer.getDefault().pause()

                val action = generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
                NotificationBuilder(applicationContext,mSession!!, SWPlayer.getDefault().track, action, this@ReactMediaPlayerService,SWPlayer.getDefault().isTokenNecessary!!).execute()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()

                Log.d("Wendel", "onSkipToNext")
                // After moving to the next track, JavaScript receives a PLAYER_UPDATE/NEXT event
                // and the notification shows a Pause button.
                SWPlayer.getDefault().next()

                val action = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
                ReactEventSender.sendReactEvent(reactContext!!, "PLAYER_UPDATE", "NEXT", "NEXT")
                NotificationBuilder(applicationContext,mSession!!, SWPlayer.getDefault().track, action,  this@ReactMediaPlayerService,SWPlayer.getDefault().isTokenNecessary!!).execute()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()

                Log.d("Wendel", "onSkipToPrevious")
                // This mirrors onSkipToNext, but sends a PREVIOUS event instead.
                SWPlayer.getDefault().previous()

                val action = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
                //Notify react of the PREVIOUS action
                ReactEventSender.sendReactEvent(reactContext!!, "PLAYER_UPDATE", "PREVIOUS", "PREVIOUS")
                NotificationBuilder(applicationContext,mSession!!, SWPlayer.getDefault().track, action,  this@ReactMediaPlayerService,SWPlayer.getDefault().isTokenNecessary!!).execute()
            }

            // The version checks overlap at O. On API 26, only hasBeenStopped is set. On API 28,
            // neither branch runs. Below 26, playback stops and the service stops. Notifications
            // are cancelled in every case.
            override fun onStop() {
                super.onStop()

                Log.d("ReactMediaPlayerService", "onStop")

                //Up to Oreo, mark the player as stopped
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    SWPlayer.getDefault().hasBeenStopped = true
                }

                //Before Oreo: if track is playing, stop. Then stop service
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (SWPlayer.getDefault().isPlaying) SWPlayer.getDefault().stop()
                    val serviceIntent = Intent(applicationContext, ReactMediaPlayerService::class.java)
                    stopService(serviceIntent)
                }

                //Stop Notification
                val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
            }
        })
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // On O and later, this drops the foreground state before the app kills its own process.
        // Killing the process ends playback along with the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Wendel", "OREO onTaskRemoved Stop foreground service")
            // STOP_FOREGROUND_REMOVE also removes the foreground notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        Process.killProcess(Process.myPid())
        stopService(rootIntent)
        super.onTaskRemoved(rootIntent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Playback stops before the session is released, so nothing keeps playing after the
        // session is gone.
        if (SWPlayer.getDefault().isPlaying) {
            Log.d("Wendel", "STOP *****")
            SWPlayer.getDefault().stop()
        }

        mSession!!.release()
        return super.onUnbind(intent)
    }

    /**
     * The service is only started (onBind returns null), so onUnbind does not run: the session is
     * released here.
     */
    override fun onDestroy() {
        mSession?.release()
        super.onDestroy()
    }

}
