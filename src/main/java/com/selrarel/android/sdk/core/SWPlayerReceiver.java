package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrarel.android.sdk.tools.SWLog;

import static com.selrarel.android.sdk.tools.notification.HeadsetNotificationBuilderKt.isForeground;
import static com.selrarel.android.sdk.tools.notification.HeadsetNotificationBuilderKt.isPlayerNotificationOn;
import static com.selrarel.android.sdk.tools.notification.HeadsetNotificationBuilderKt.runHeadsetNotificationIntent;

/**
 * Headset plug receiver of SWPlayer, registered for ACTION_HEADSET_PLUG. Unplugging pauses the
 * player while it plays. Plugging in, while the app is in the background and no player
 * notification is shown, posts the headset notification that leads back to the app.
 */
class SWPlayerReceiver extends BroadcastReceiver {

    private final SWPlayer mPlayer;

    SWPlayerReceiver(SWPlayer player) {
        mPlayer = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }

        // "state" is 0 when unplugged and 1 when plugged in.
        int state = intent.getIntExtra("state", -1);
        if (SWSdk.DEBUG) {
            SWLog.d("Headset plug state : " + state);
        }

        if (state == 0) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } else if (state == 1) {
            if (!isForeground(context) && !isPlayerNotificationOn()) {
                runHeadsetNotificationIntent(context);
            }
        }
    }
}
