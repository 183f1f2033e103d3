/*
 * Drives the SDK through ScriptRun scripts under Robolectric, then checks the lines
 * ScriptRun.PRINTED collected and the notifications posted to the NotificationManager. The first
 * test presses the notification buttons and plugs and unplugs a headset. It then switches to the
 * native player service by setting a notification activity, swipes that notification away and
 * plugs the headset in again with no running processes. The second test destroys each player
 * service and checks that a later stop through its media session leaves other notifications alone.
 */
package com.selrarel.android.sdk.tools.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.core.app.NotificationCompat;
import android.service.notification.StatusBarNotification;
import com.selrarel.android.sdk.StandInSession;
import com.selrarel.android.sdk.core.SWSdk;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The media notification and its buttons, in React (ReactMediaPlayerService) and native mode, and the headset notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class MediaNotificationTest {

    /** The printed lines from the last one equal to from, up to the next line that is not a wait. */
    private static List<String> after(String from) {
        List<String> printed = ScriptRun.PRINTED;
        List<String> lines = new ArrayList<>();
        // Starts at the last occurrence, so a command run again by a later script is read from its
        // latest run; if from was never printed, lastIndexOf gives -1 and the list is empty.
        for (int i = printed.lastIndexOf(from); i >= 0 && i < printed.size(); i++) {
            String line = printed.get(i);
            // The first line is itself a command echo, so the stop test only applies after it.
            // Wait echoes are kept, so what follows them still counts for the command before: from
            // "> press next" the list runs through "> wait 500" and its lines up to "> press
            // previous".
            if (!lines.isEmpty() && line.startsWith("> ") && !line.startsWith("> wait")) {
                break;
            }
            lines.add(line);
        }
        return lines;
    }

    private static Notification media(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            // String.valueOf turns a missing title into the text null rather than throwing, so
            // such notifications are skipped.
            if (title.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return posted.getNotification();
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void buttonsActOnThePlayerAndAHeadsetPlugShowsItsNotification() throws Exception {
        String base = StandInSession.freePortBaseUrl();
        ScriptRun.PRINTED.clear();
        new ScriptRun().runScript(List.of(
                "SDKModule.initSdk [\"" + base + "\",\"fr\",\"FR\",1]",
                "SDKModule.login [\"alice\",\"alice-pass\"]",
                "wait 1000",
                "PlayerModule.playTracklist [201]",
                "wait 1500",
                "headset plugged",
                "press Pause",
                "press Play",
                "press next",
                "wait 500",
                "press previous",
                "wait 500",
                "headset unplugged",
                "wait 300"));
        // Pause, Play and next are pressed back to back, so each of their lists ends at the
        // following press echo.
        List<String> pause = after("> press Pause");
        assertTrue(pause.contains("event TIME_UPDATE {\"content\":{\"currentTime\":1,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PAUSED\"}"));
        assertTrue(pause.contains("notification Lighthouse Keeper | Marla Quinn | previous, Play, next"));
        List<String> play = after("> press Play");
        assertTrue(play.contains("event TIME_UPDATE {\"content\":{\"currentTime\":1,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PLAYING\"}"));
        assertTrue(play.contains("notification Lighthouse Keeper | Marla Quinn | previous, Pause, next"));
        List<String> next = after("> press next");
        assertTrue(next.contains("event PLAYER_UPDATE {\"content\":\"NEXT\",\"state\":\"NEXT\"}"));
        assertTrue(next.contains("notification Rust Belt Rain | The Ferrous Tides | previous, Pause, next"));
        List<String> previous = after("> press previous");
        assertTrue(previous.contains("event PLAYER_UPDATE {\"content\":\"PREVIOUS\",\"state\":\"PREVIOUS\"}"));
        assertTrue(previous.contains("notification Lighthouse Keeper | Marla Quinn | previous, Pause, next"));
        // unplugging pauses; plugging in while the app is in front shows nothing
        assertTrue(after("> headset unplugged").stream().anyMatch(line -> line.endsWith("\"state\":\"PLAYER_STATE_IS_PAUSED\"}")));
        // Checked over every line printed so far, so no Headset notification may appear anywhere
        // in the first script.
        assertFalse(ScriptRun.PRINTED.stream().anyMatch(line -> line.startsWith("notification Headset")));

        // The app's own activity: the player now uses NatifMediaPlayerService
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SWSdk.getDefault().setNotificationPlayerActivity(activity);
        // PRINTED is not cleared here, so after relies on lastIndexOf to pick this second press of
        // Pause.
        new ScriptRun().runScript(List.of("PlayerModule.playTrack [1004, null, false]", "wait 1000", "press Pause"));
        assertTrue(after("> press Pause").contains("notification Rust Belt Rain | The Ferrous Tides | previous, Play, next"));
        Notification nativeOne = media("Rust Belt Rain");
        // actions[1] is the middle button, Play in the printed order previous, Play, next, and its
        // pending intent must name the native service class.
        assertEquals(NatifMediaPlayerService.class.getName(),
                shadowOf(nativeOne.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());

        // Swiped away (its delete intent stops the player), then the app goes to the background
        nativeOne.deleteIntent.send();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        new ScriptRun().runScript(List.of("wait 300", "headset plugged"));
        // The text after the last separator is empty, so this notification is printed with no
        // buttons.
        assertTrue(after("> headset plugged").contains("notification Headset plugged in | Tap to open the player | "));
        // No crash line may appear anywhere in PRINTED, including after the delete intent stopped
        // the player.
        assertFalse(ScriptRun.PRINTED.stream().anyMatch(line -> line.startsWith("crash")));
    }

    @Test
    public void aDestroyedPlayerServiceReleasesItsMediaSession() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Class<? extends Service> type : List.of(ReactMediaPlayerService.class, NatifMediaPlayerService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type, new Intent()).create().startCommand(0, 1);
            // The session is read from the private field mSession by reflection, so renaming that
            // field in either service breaks this test.
            MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
            service.destroy();
            // a stop through the session would clear the app's notifications
            manager.notify(7, new NotificationCompat.Builder(app, "other").setContentTitle("other").build());
            // The stop reaches the session after destroy; idling the main looper lets anything it
            // posted run before the check.
            session.getController().getTransportControls().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // The failure message is the service class name, showing which of the two removed
            // notification 7.
            assertTrue(type.getSimpleName(), List.of(manager.getActiveNotifications()).stream().anyMatch(n -> n.getId() == 7));
        }
    }
}
