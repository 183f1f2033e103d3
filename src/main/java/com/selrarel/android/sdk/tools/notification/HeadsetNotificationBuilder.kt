package com.selrarel.android.sdk.tools.notification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.modules.R

val NOTIFY_ME_ID = 8886

val CHANNEL_ID = "STREAM_7DIGITAL"

/**
 * Configure a notification channel.
 *
 * @param context to get the notification manager and create the notification channel.
 *
 * @return a created [NotificationManager] with a configured [NotificationChannel].
 */
private fun configureChannel(context: Context): NotificationManager {

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Notification channels exist only from API 26. The lookup by CHANNEL_ID means the channel is
    // created on the first call only, and later calls leave the existing one as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
            CHANNEL_ID
        ) == null
    ) {

        val channel = NotificationChannel(CHANNEL_ID,
            "HEAD_SET_PLUGGED",
            NotificationManager.IMPORTANCE_DEFAULT)

        channel.description = CHANNEL_ID
        channel.setShowBadge(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        notificationManager.createNotificationChannel(channel)
    }

    return notificationManager
}

/**
 * Get the PendingIntent for the current Activity at the moment this method is called.
 *
 * @param context to create the PendingIntent.
 *
 * @return a PendingIntent between the context given and the current running Activity at the given
 * moment.
 */
private fun getMyActivityPendingIntent(context: Context): PendingIntent {

    // The target is whichever activity is current when the notification is built, not when it is
    // tapped.
    val activityClass = NotificationBuilder.mCurrentActivity?.javaClass

    Log.d("Lucie", "Activity Notification intent : $activityClass")

    val intent = Intent(context, activityClass).also {
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of that activity forward
        // and delivers the intent to it, instead of stacking a new copy.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and its
    // extras are replaced rather than a new one being created.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
}


/**
 * Create and run the HeadsetPlugged notification to get back to the running Activity with the 7digital SDK player.
 *
 * @param ctx to build the notification and get access to resources.
 */
@Suppress("DEPRECATION")
fun runHeadsetNotificationIntent(ctx: Context) {

    val notifyBuilder = NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(ctx.resources.getString(R.string.headset_notification_title))
        .setContentText(ctx.resources.getString(R.string.headset_notification_subtitle))
        .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.icon))
        .setContentIntent(getMyActivityPendingIntent(ctx))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)

    // The channel is ensured before notify, so the post goes to a channel that exists on API 26
    // and up. The fixed NOTIFY_ME_ID replaces any headset notification already shown instead of
    // adding another.
    configureChannel(ctx).notify(NOTIFY_ME_ID, notifyBuilder.build())
}


/**
 * Return True if the application is in foreground (the current Activity acquires the focus), false otherwise.
 *
 * @param context from which the application will be queried.
 *
 * @return a [Boolean].
 */
fun isForeground(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A null process list is treated as "not in foreground".
    val runningProcesses = am.runningAppProcesses ?: return false
    for (processInfo in runningProcesses) {
        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // pkgList holds every package running in that process, so the match is on this app's
            // package name.
            for (activeProcess in processInfo.pkgList) {
                if (activeProcess == context.packageName) {
                    return true
                }
            }
        }
    }
    return false
}

/**
 * @return returns true if [SWPlayer] is not stopped.
 * @see [SWPlayer.hasBeenStopped]
 */
fun isPlayerNotificationOn(): Boolean {

    Log.d("Lucie", "isPlayerNotificationOn ${!SWPlayer.getDefault().hasBeenStopped}")

    // This stays true until hasBeenStopped is set, which the service's onStop does.
    return !SWPlayer.getDefault().hasBeenStopped
}
