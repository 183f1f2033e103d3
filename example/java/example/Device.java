/*
 * Simulates the device side of a scripted run on Robolectric's Android. The constructor sets the
 * Android id, loads track durations from catalogue.json, makes MediaPlayer use those durations and
 * gives storage room. command turns a script line into a device action, and nearly every action
 * ends in pass. pass advances the main looper in small steps and delivers queued service starts
 * and stops after each one, then prints toasts and notifications through ScriptRun.print. The
 * services, notifications and toasts fields last across calls, so each step prints only what is
 * new since the one before.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.Toast;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part: time passing, network, SIM, headset, notification buttons, started
 * services and audio decoding; prints the toasts and notifications the app shows.
 */
final class Device {

    /**
     * Each pass step sleeps this long in real time and idles the main looper for the same span, or
     * for the remainder on the last step; network, sim and headset each wait one step.
     */
    private static final long STEP_MS = 20;
    /**
     * Length given to a data source whose URI has no stream or preview path, or whose track id is
     * not in the catalogue.
     */
    private static final int DEFAULT_DURATION_MS = 3000;
    /** The device's Settings.Secure.ANDROID_ID. */
    static final String ANDROID_ID = "5f3a9c1e7b2d4e60";
    /** The stand-in's stream and preview paths (sw_config.json's playTrack, playTrackPreview). */
    private static final Pattern STREAM = Pattern.compile("/tracks/(\\d+)/(stream|preview)(\\?|$)");

    private final Application app;
    private final ShadowApplication shadowApp;
    /**
     * Keyed by service class name; a controller stays here from its first start until it is
     * stopped or stops itself, so later start intents reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last printed text for each tag/id key, so showNotifications prints only notifications that
     * are new or have changed.
     */
    private final Map<String, String> notifications = new HashMap<>();
    /**
     * Track id as a decimal string mapped to its duration in milliseconds, filled once by the
     * constructor.
     */
    private final Map<String, Integer> durations = new HashMap<>();
    /**
     * How many entries of the shown-toast list have already been printed.
     */
    private int toasts;
    /**
     * Incremented before each startCommand, so the first start id is 1 and ids keep rising across
     * all services.
     */
    private int startId;

    Device(Application app) throws Exception {
        this.app = app;
        this.shadowApp = shadowOf(app);
        // A device has its own id (Robolectric leaves it unset).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The directory comes from the webservice.data property; catalogue.json must hold a
        // "tracks" array whose entries have an id and a duration in seconds.
        String data = System.getProperty("webservice.data", "stubs/webservice");
        JSONArray tracks = new JSONObject(Files.readString(Paths.get(data, "catalogue.json"))).getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Seconds become whole milliseconds, so id 42 with duration 215.4 is stored as "42" →
            // 215400, and the key matches the regex group.
            durations.put(String.valueOf(track.getLong("id")), (int) (track.getDouble("duration") * 1000));
        }
        // Robolectric's MediaPlayer shadow calls mediaInfo for each data source to learn its
        // length.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // Storage: Robolectric's StatFs reports no room at all; the device has 4 GB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /** Decoding: every data source plays; a stand-in stream lasts its track's duration. */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The URI is read from DataSource's private "dataSource" field; null becomes an empty
        // string, which cannot match, so it gets the default length.
        String uri = ReflectionHelpers.getField(source, "dataSource");
        Matcher m = STREAM.matcher(uri == null ? "" : uri);
        // find allows the path anywhere in the URI, host included: ".../tracks/7/preview" with 7 →
        // 30000 gives 30000, while an unknown id gives 3000.
        int duration = m.find() ? durations.getOrDefault(m.group(1), DEFAULT_DURATION_MS) : DEFAULT_DURATION_MS;
        return new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    /** Runs a device line; false if the line is not one. */
    boolean command(String line) throws Exception {
        // Splits only at the first run of whitespace, so "press Skip track" gives "press" and
        // "Skip track". A non-numeric wait throws NumberFormatException, which ScriptRun reports
        // as a script error.
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait" -> pass(Long.parseLong(arg));
            case "network" -> network(arg);
            case "sim" -> sim(arg);
            case "headset" -> headset(arg);
            case "press" -> press(arg);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Time passes: the main looper runs, with real time for background threads, in small steps. */
    void pass(long ms) throws InterruptedException {
        // With wait 50 the steps start at 0, 20 and 40, and the last one idles min(20, 10) = 10
        // ms. The looper clock therefore moves exactly 50 ms while real sleep totals 60 ms, and
        // wait 0 does nothing.
        for (long done = 0; done < ms; done += STEP_MS) {
            // Real sleep gives background threads time to progress while the looper clock
            // advances.
            Thread.sleep(STEP_MS);
            try {
                // Queued starts and stops are delivered both before and after idling, so an intent
                // posted by a looper task reaches its service within the same step.
                runServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, ms - done)));
                runServices();
            } catch (RuntimeException e) {
                ScriptRun.print("crash " + e);
            }
            // Output is printed after every step, so toasts and notifications appear in time order
            // between script lines.
            showToasts();
            showNotifications();
        }
    }

    private void network(String state) throws InterruptedException {
        // The IllegalArgumentException becomes a script error that carries the line number.
        if (!List.of("on", "off", "wifi", "mobile").contains(state)) {
            throw new IllegalArgumentException("network on|off|wifi|mobile, not " + state);
        }
        boolean on = !state.equals("off");
        // "on" and "wifi" both give a connected Wi-Fi network, "mobile" gives a connected mobile
        // one, and "off" gives a disconnected Wi-Fi one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, state.equals("mobile") ? ConnectivityManager.TYPE_MOBILE
                : ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The broadcast is sent after the active network is set, so receivers that query
        // ConnectivityManager see the new state; the pass below lets the looper deliver it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pass(STEP_MS);
    }

    private void sim(String iccid) throws InterruptedException {
        var telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Any argument other than "absent" is used as the SIM serial number. READ_PHONE_STATE is
        // granted first, since the app needs it to read that number.
        if (iccid.equals("absent")) {
            telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        } else {
            shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
            telephony.setSimState(TelephonyManager.SIM_STATE_READY);
            telephony.setSimSerialNumber(iccid);
        }
        pass(STEP_MS);
    }

    private void headset(String state) throws InterruptedException {
        if (!state.equals("plugged") && !state.equals("unplugged")) {
            throw new IllegalArgumentException("headset plugged|unplugged, not " + state);
        }
        // The "state" extra is 1 for plugged and 0 for unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state.equals("plugged") ? 1 : 0));
        pass(STEP_MS);
    }

    /** Presses a notification button: Robolectric sends its PendingIntent as Android would. */
    private void press(String title) throws Exception {
        // The first action in any active notification whose title equals the argument and that has
        // a PendingIntent is sent, followed by 200 ms of time. If none matches, a "no button" line
        // is printed and no time passes.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (Notification.Action action : actions == null ? new Notification.Action[0] : actions) {
                if (title.equals(String.valueOf(action.title)) && action.actionIntent != null) {
                    action.actionIntent.send();
                    pass(200);
                    return;
                }
            }
        }
        ScriptRun.print("no button " + title);
    }

    /** Started services get created once and receive each intent, as Android does. */
    private void runServices() {
        Intent intent;
        // Robolectric only records startService and stopService calls, and these loops are what
        // actually deliver them.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            start(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A stop intent without an explicit component is ignored, just as start ignores one.
            if (intent.getComponent() != null) {
                stop(intent.getComponent().getClassName());
            }
        }
        // The keys are copied because stop removes entries while the loop runs.
        for (String name : new ArrayList<>(services.keySet())) {
            // A service that called stopSelf is destroyed and forgotten here.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // The first start builds the service class from its name and runs onCreate, while
                // later starts only swap in the new intent. A missing class becomes an
                // IllegalStateException, which pass prints as a crash.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, ++startId);
    }

    private void stop(String name) {
        // Stopping a service that is unknown or already stopped does nothing.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    private void showToasts() {
        List<Toast> shown = shadowApp.getShownToasts();
        // Only toasts shown since the last call are printed, because the shown list keeps growing
        // for the whole run.
        while (toasts < shown.size()) {
            Toast toast = shown.get(toasts++);
            // The text comes from the shadow's private "text" field; LENGTH_LONG prints as LONG
            // and any other duration prints as SHORT.
            ScriptRun.print("toast " + ReflectionHelpers.getField(shadowOf(toast), "text") + " | "
                    + (toast.getDuration() == Toast.LENGTH_LONG ? "LONG" : "SHORT"));
        }
    }

    /** Prints a notification when it is posted or changes. */
    private void showNotifications() {
        Set<String> active = new HashSet<>();
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            List<String> buttons = new ArrayList<>();
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                buttons.add(String.valueOf(action.title));
            }
            String text = "notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + String.join(", ", buttons);
            // A null tag gives a key like "null/1".
            String key = posted.getTag() + "/" + posted.getId();
            active.add(key);
            // put returns the previous text, so a line is printed only for a new key or changed
            // text, such as a different button list.
            if (!text.equals(notifications.put(key, text))) {
                ScriptRun.print(text);
            }
        }
        // Keys of notifications that are no longer active are dropped, so reposting one with the
        // same text prints it again.
        notifications.keySet().retainAll(active);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
