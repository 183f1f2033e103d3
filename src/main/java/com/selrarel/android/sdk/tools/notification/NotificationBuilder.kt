/*
 * Loads a cover image for the track on a background thread, then builds a media-style playback
 * notification and shows it on the main thread. doInBackground reads the cover from the offline
 * store when the album's cover is cached, or else downloads it from the track's cover URL. Any
 * failure there yields null. onPostExecute builds the notification with previous, caller-supplied
 * and next buttons, and adds the image as the large icon when one arrived. Without an image it
 * still posts a plain version if a track exists. On Oreo and later the notification goes through
 * the service's foreground state; on earlier versions it goes through the notification manager.
 */
package com.selrarel.android.sdk.tools.notification

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.app.NotificationCompat

import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrack

import java.net.HttpURLConnection
import java.net.URL

/**
 * action becomes the middle button. service is both the target of every playback PendingIntent and
 * the owner of the foreground state. needAuthorizationToken makes the download append the current
 * user's access token to the cover URL. The String params of execute are ignored.
 */
class NotificationBuilder(
        internal var ctx: Context,
        internal var mSession: MediaSessionCompat,
        internal var track: SWTrack?,
        internal var action: NotificationCompat.Action,
        internal var service: Service,
        val needAuthorizationToken: Boolean
) : AsyncTask<String, Void, Bitmap>() {
    /**
     * NOTIFY_ME_ID is the same on every post, so each new notification replaces the last one.
     * mCurrentActivity is a plain static field for Java callers and picks the activity a tap
     * opens.
     */
    companion object {
        val NOTIFY_ME_ID = 130689
        val CHANNEL_ID = "STREAM_7DIGITAL"
        @JvmField
        var mCurrentActivity: Activity? = null
    }
    /**
     * Returns null when track is null, when it has no cover URL, or when loading throws.
     */
    override fun doInBackground(vararg params: String?): Bitmap? {
        // This log reads the player singleton's current track, not the track field, so the two can
        // differ.
        Log.d("Jordan",  "Loading cover " + (SWPlayer.getDefault().getTrack()?.cover_medium ?: "no cover yet"))
        track?.let {
            // The offline check is keyed by the album id; a track without an album passes a null
            // id.
            if (SWOfflineManager.getDefault().isCoverOffline(track?.album?.album_id, SWAlbum::class.java)) {
                Log.d("Jordan", "Cover is available offline, loading Cover image from offline path")

                // decodeFile returns null if the file cannot be decoded, and that null flows on to
                // onPostExecute.
                return BitmapFactory.decodeFile(SWOfflineManager.getDefault().getCoverOfflinePath(track?.album?.album_id, SWAlbum::class.java), BitmapFactory.Options())
            } else {
                Log.d("Jordan", "Cover is NOT available offline, loading Cover image from URL")

                Log.d("Jordan", "cover : " + (track?.cover ?: "nothing in cover"))
                if (track?.cover != null) {
                    var coverUrl = track?.cover
                    if (needAuthorizationToken) {
                        // The token is joined with '&' as one more query parameter, so it extends
                        // a query string the cover URL already carries.
                        coverUrl += "&authorization=" + SWOfflineManager.getDefault().currentUser.access_token
                    }
                    coverUrl?.let {
                        var connection: HttpURLConnection? = null
                        try {
                            val url = URL(coverUrl)
                            connection = url.openConnection() as HttpURLConnection
                            connection.doInput = true
                            // A connect timeout of 3000 ms is set only on Oreo and later. Older
                            // versions and the read phase keep the platform defaults.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                connection.connectTimeout = 3000
                            connection.connect()
                            val  input = connection.inputStream
                            val options = BitmapFactory.Options()
                            // A sample size of 1 decodes the image at full resolution.
                            options.inSampleSize = 1
                            // Returning from inside try still runs finally, so the connection is
                            // closed after decoding finishes.
                            return BitmapFactory.decodeStream(input, null, options)
                        } catch (e: Exception) {
                            // The error is only printed; control falls through to return null.
                            e.printStackTrace()
                        } finally {
                            // Releases the stream and the socket, whether the cover loaded or not.
                            connection?.disconnect()
                        }
                    }
                }
            }
        }
        return null
    }
    /**
     * Runs on the main thread with the bitmap from doInBackground, possibly null.
     */
    @SuppressLint("RestrictedApi")
    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        try {
            val notification: Notification?
            val prevAction = NotificationCompat.Action.Builder(
                    android.R.drawable.ic_media_previous, "previous",
                    retrievePlaybackAction("previous")
            ).build()

            // The order of the addAction calls gives previous index 0, action index 1 and next
            // index 2. These are the indices passed to setShowActionsInCompactView.
            val nextAction = NotificationCompat.Action.Builder(
                    android.R.drawable.ic_media_next, "next",
                    retrievePlaybackAction("next")
            ).build()

            // With a bitmap the subtext is the album title or empty. The plain branch below falls
            // back to the tracklist title.
            if (result != null) {
                val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setContentIntent(getMyActivityPendingIntent() )
                        .setDeleteIntent(retrievePlaybackAction("stop"))
                        .setShowWhen(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .addAction(prevAction)
                        .addAction(action)
                        .addAction(nextAction)
                        .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mSession.sessionToken)
                                .setShowActionsInCompactView(0, 1, 2))
                        .setLargeIcon(result)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentText(track?.artist ?: "")
                        .setSubText(track?.album?.title ?: "")
                        .setContentTitle(track?.title ?: "")
                        .setChannelId(CHANNEL_ID)
                notification = builder.build()
                // notifyManager must be set before configureChannel, which reads it; while it is
                // null, no channel is created.
                notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Oreo and later a notification needs an existing channel, so the channel
                    // is ensured before startForeground.
                    configureChannel()
                    // A "Play" action means playback is paused: keep the notification but leave the foreground state
                    if (action.title == "Play") {
                        Log.d("Jordan", "PAUSE has been pressed on Oreo : stopForeground")
                        // Starting and then detaching leaves the notification visible and
                        // dismissible while the service is no longer in the foreground.
                        service.startForeground(NOTIFY_ME_ID, notification)
                        service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                    } else
                        service.startForeground(NOTIFY_ME_ID, notification)
                } else {
                    notifyManager?.notify(NOTIFY_ME_ID, notification)
                }
            } else {
                Log.d("Jordan", "PAUSE has been pressed not on Oreo : stopForeground")
                // With neither bitmap nor track, nothing is posted.
                if (track != null) {
                    // Same layout as above but without a large icon.
                    val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
                            .setContentIntent(getMyActivityPendingIntent() )
                            .setDeleteIntent(retrievePlaybackAction("stop"))
                            .setShowWhen(false)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .addAction(prevAction)
                            .addAction(action)
                            .addAction(nextAction)
                            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mSession.sessionToken)
                                    .setShowActionsInCompactView(0, 1, 2))
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentText(track?.artist ?: "")
                            .setSubText(getTracklistOrAlbumTitle(track!!))
                            .setContentTitle(track?.title ?: "")
                            .setChannelId(CHANNEL_ID)
                    notification = builder.build()
                    notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d("Jordan", "ACTION on Oreo : " + action.title)
                        if (action.title == "Play") {
                            Log.d("Jordan", "PAUSE on Oreo : stopForeground")
                            service.startForeground(NOTIFY_ME_ID, notification)
                            service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                        } else
                            service.startForeground(NOTIFY_ME_ID, notification)
                    } else {
                        notifyManager?.notify(NOTIFY_ME_ID, notification)
                    }
                }
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
            // If building or posting fails on Oreo and later, the service still leaves the
            // foreground state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.stopForeground(Service.STOP_FOREGROUND_DETACH)
            }
        }
    }

    /**
     * Stays null until onPostExecute fetches the system service.
     */
    private var notifyManager : NotificationManager? = null
    @TargetApi(Build.VERSION_CODES.O)
    private fun configureChannel() {
        // getNotificationChannel returns null when the channel does not exist yet, so the channel
        // is created only once.
        val notificationChannel : NotificationChannel? = notifyManager?.getNotificationChannel(CHANNEL_ID)
        if (notificationChannel == null) {
            // Low importance shows the notification without sound.
            val channel = NotificationChannel(CHANNEL_ID, "STREAM_MUSIC_7DIGITAL", NotificationManager.IMPORTANCE_LOW)
            channel.description = CHANNEL_ID
            channel.setShowBadge(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notifyManager?.createNotificationChannel(channel)
        }
    }
    /**
     * Prefers the album title and uses the tracklist title only when the track has no album.
     */
    private fun getTracklistOrAlbumTitle(track : SWTrack) : String {
        if (track.album != null)
            return track.album.title
        else
            return track.tracklist_title
    }
    
    private fun getMyActivityPendingIntent() : PendingIntent {
        // When mCurrentActivity is null, the class passed to the Intent is null.
        val c : Class<*>? = mCurrentActivity?.javaClass
        Log.d("Jordan",  "Activity Notification intent : " + c)
        val intent = Intent(ctx, c)
        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(FLAG_ACTIVITY_CLEAR_TASK)
        // Extra that the opened activity can check to tell a notification tap from other launches.
        intent.putExtra("activity_notification_open", true)
        intent.addFlags(FLAG_ACTIVITY_SINGLE_TOP)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each build.
        return PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    /**
     * Maps a name to a PendingIntent that sends an action string to the service. Unknown names and
     * null give null.
     */
    private fun retrievePlaybackAction(which : String?): PendingIntent? {
        // The explicit component sends every action to the service's own class.
        val name = ComponentName(ctx, service::class.java)

        return when (which) {
            "pause" -> {
                val playIntent = Intent("action_play")
                playIntent.apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                    component = name
                }
                // Request codes 1 to 4 differ per action, so the four PendingIntents do not
                // overwrite each other.
                PendingIntent.getService(ctx, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            "next" -> {
                val nextIntent = Intent("action_next")
                nextIntent.apply {
                    component = name
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                }
                PendingIntent.getService(ctx, 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            "previous" -> {
                val previousIntent = Intent("action_previous")
                previousIntent.apply {
                    component = name
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                }
                PendingIntent.getService(ctx, 3, previousIntent,  PendingIntent.FLAG_UPDATE_CURRENT)
            }
            "stop" -> {
                val stopIntent = Intent("action_stop")
                stopIntent.apply {
                    component = name
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(FLAG_ACTIVITY_CLEAR_TASK)
                }
                // Used as the delete intent, so swiping the notification away sends action_stop to
                // the service.
                PendingIntent.getService(ctx, 4, stopIntent,  PendingIntent.FLAG_UPDATE_CURRENT)
            }
            else -> null
        }
    }
}
