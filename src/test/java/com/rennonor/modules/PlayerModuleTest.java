/*
 * Drives PlayerModule through ScriptRun scripts against the web service that ScriptRun starts on
 * the port freePortBaseUrl picks, in one test whose steps build on each other: the sign-in, token
 * and shuffle state of each run carry into the next. After each run it checks printed event and
 * notification lines, the URL set on the player through its Robolectric shadow, SWPlayer state,
 * and the stats the service holds. run() polls the service's state on a side thread while the
 * script runs and returns the last stats read, and after() cuts PRINTED down to the lines that
 * follow one call.
 */
package com.rennonor.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selrarel.android.sdk.StandInSession;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import standin.webservice.WebServiceStandIn;

/** PlayerModule's jobs (playback and its events, volume, statistics) run as JavaScript runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class PlayerModuleTest {

    // Base URL from freePortBaseUrl, used by the poller in run() and in the expected stream URLs.
    private String base;

    /** The printed lines from the first one equal to from, up to the next call (waits included). */
    private static List<String> after(String from) {
        // PRINTED is cleared only once per test, so the window starts at the first matching line
        // over all runs so far.
        List<String> lines = new ArrayList<>();
        // Turns true at the first line equal to from and stays true for the rest of the loop.
        boolean in = false;
        for (String line : ScriptRun.PRINTED) {
            // Ends at the next echoed call; echoed waits and repeats of from itself do not end the
            // window, so a repeated call's lines are kept too.
            if (in && line.startsWith("> ") && !line.startsWith("> wait") && !line.equals(from)) {
                break;
            }
            in |= line.equals(from);
            if (in) {
                lines.add(line);
            }
        }
        return lines;
    }

    // Number of lines with the given prefix, used where an event must appear exactly once or
    // twice.
    private static long count(List<String> lines, String start) {
        return lines.stream().filter(line -> line.startsWith(start)).count();
    }

    private static String dataSource() {
        // Reads the private dataSource string of the shadow's last DataSource by reflection,
        // giving the URL the player was last set to.
        return ReflectionHelpers.getField(shadowOf(SWPlayer.getDefault()).getDataSource(), "dataSource");
    }

    /** Runs the lines and returns the stats the stand-in holds at the end (read while it runs). */
    private JSONArray run(String... lines) throws Exception {
        // Written by the poller thread and read by the test thread after join.
        AtomicReference<String> state = new AtomicReference<>();
        Thread poller = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // A fresh connection each poll; failures are dropped so polling can start before
                // the service is up.
                try (InputStream in = new URL(base + "_standin/state").openStream()) {
                    state.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // not up yet, or stopped
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        poller.start();
        try {
            // The finally stops the poller even if the script throws, and join makes its last
            // write visible before the read below.
            new ScriptRun().runScript(List.of(lines));
        } finally {
            poller.interrupt();
            poller.join();
        }
        // Empty when no poll ever succeeded; otherwise the stats array of the last snapshot taken.
        return state.get() == null ? new JSONArray() : new JSONObject(state.get()).getJSONArray("stats");
    }

    @Test
    public void playsTracksAndQueuesSetsTheVolumeAndPostsStats() throws Exception {
        base = StandInSession.freePortBaseUrl();
        WebServiceStandIn.useTrustStore();
        // Emptied once here; every run below appends to it.
        ScriptRun.PRINTED.clear();

        // Job 6, then job 5: one track from the stream URL with the user's token, then its controls
        run("SDKModule.initSdk [\"" + base + "\",\"fr\",\"FR\",1]",
                "SDKModule.login [\"alice\",\"alice-pass\"]",
                "wait 1000",
                "PlayerModule.getVolumeMax []",
                "PlayerModule.setVolume [0.5]",
                "PlayerModule.getVolume []",
                "PlayerModule.playTrack [1001, 201, false]",
                "wait 1300");
        // setVolume 0.5 against a maximum of 15 is expected to read back as 7.
        assertTrue(ScriptRun.PRINTED.contains("PlayerModule.getVolumeMax resolve 15"));
        assertTrue(ScriptRun.PRINTED.contains("PlayerModule.getVolume resolve 7"));
        // Each call moves the volume by one step, 7 to 8 and back to 7.
        SWPlayer.getDefault().changeVolumeSound(true); // one step up, then one down
        assertEquals(8, SWPlayer.getDefault().getVolumeSound());
        SWPlayer.getDefault().changeVolumeSound(false);
        assertEquals(7, SWPlayer.getDefault().getVolumeSound());
        String token = SWOfflineManager.getDefault().getCurrentUser().access_token;
        // The playlist id given as playTrack's second argument is added after the signed-in user's
        // token.
        assertEquals(base + "tracks/1001/stream?authorization=" + token + "&playlist_id=201", dataSource());
        assertEquals("Harbour Lights", SWPlayer.getDefault().getTrack().album.title);
        List<String> play = after("> PlayerModule.playTrack [1001, 201, false]");
        // The four TIME_UPDATE and TRACK_WILL_START_PLAYING lines must all fall within this call's
        // window.
        assertTrue(play.contains("event TIME_UPDATE {\"content\":{\"currentTime\":0,\"totalTime\":0},\"state\":\"PLAYER_STATE_LOADING_MUSIC\"}"));
        assertTrue(play.contains("event TRACK_WILL_START_PLAYING {\"state\":\"TRACK_WILL_START_PLAYING\"}"));
        assertTrue(play.contains("event TIME_UPDATE {\"content\":{\"currentTime\":0,\"totalTime\":0},\"state\":\"PLAYER_STATE_PREPARE\"}"));
        assertTrue(play.contains("event TIME_UPDATE {\"content\":{\"currentTime\":0,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PLAYING\"}"));

        // Pause, resume, seek and stop act on the track from the first run; the two 9999 ids are
        // not known to the service.
        run("PlayerModule.pause []",
                "PlayerModule.resume []",
                "wait 1100",
                "PlayerModule.seekTo [2]",
                "PlayerModule.stop []",
                "PlayerModule.playTracklist [9999]", // an unknown tracklist plays nothing, and doesn't crash
                "wait 500",
                "PlayerModule.playTrack [9999, null, false]",
                "wait 500",
                "PlayerModule.playTrack [1002, null, true]",
                "wait 800");
        // After about a second and a half of play, pausing reports position 1 of 3.
        assertTrue(after("> PlayerModule.pause []").contains("event TIME_UPDATE {\"content\":{\"currentTime\":1,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PAUSED\"}"));
        // resuming sends IS_PLAYING, then one position update a second, however often the player was started
        assertEquals(2, count(after("> PlayerModule.resume []"), "event TIME_UPDATE {\"content\":{\"currentTime\":"));
        assertTrue(after("> PlayerModule.seekTo [2]").contains("event TIME_UPDATE {\"content\":{\"currentTime\":2,\"totalTime\":3},\"state\":\"PLAYER_STATE_SEEK\"}"));
        assertTrue(after("> PlayerModule.stop []").contains("event TIME_UPDATE {\"content\":{\"currentTime\":0,\"totalTime\":0},\"state\":\"PLAYER_STATE_IS_STOPPED\"}"));
        // Checked over the whole output, since this error falls inside neither unknown id's window
        // alone.
        assertTrue(ScriptRun.PRINTED.contains("event PLAYER_ERROR {\"content\":{\"errorMessage\":\"A stream error has occurred\",\"code\":10004},\"state\":\"PLAYER_ERROR\"}"));
        // A true third argument gives the preview URL, and with a null playlist no playlist_id is
        // added.
        assertEquals(base + "tracks/1002/preview?authorization=" + token, dataSource());

        // Queues: tracklist 201 is 1001, 1004, 1006; album 103 is 1006, 1007, 1008
        SWPlayer.getDefault().shuffle(true);
        run("PlayerModule.playTracklist [201]",
                "wait 1500",
                "PlayerModule.next []",
                "wait 800",
                "PlayerModule.previous []",
                "wait 800",
                "PlayerModule.playAlbum [{\"id\":103,\"title\":\"Night Trains\"}]",
                "wait 1500",
                "PlayerModule.playSongWithStream [\"" + base + "tracks/1004/preview\",\"Radio\",\"On air\",\"" + base + "albums/102/cover?width=400\"]",
                "wait 800",
                "PlayerModule.stop []",
                "wait 300");
        for (String queue : List.of("> PlayerModule.playTracklist [201]", "> PlayerModule.playAlbum [{\"id\":103,\"title\":\"Night Trains\"}]")) {
            List<String> lines = after(queue);
            // Even with shuffle on, each queue call reports its queue and its first track only
            // once.
            assertEquals(queue, 1, count(lines, "event PLAYQUEUE_DID_CHANGE"));
            assertEquals(queue, 1, count(lines, "event TRACK_WILL_START_PLAYING"));
        }
        // Notification lines read title | artist | buttons for the track that next and previous
        // move to.
        assertTrue(after("> PlayerModule.next []").contains("notification Rust Belt Rain | The Ferrous Tides | previous, Pause, next"));
        assertTrue(after("> PlayerModule.previous []").contains("notification Lighthouse Keeper | Marla Quinn | previous, Pause, next"));
        // Turning shuffle off restores album 103, the latest queue, in its own order, so 1006 is
        // first of three.
        SWPlayer.getDefault().shuffle(false); // back to the latest queue, in its order
        assertEquals(3, SWPlayer.getDefault().getPlayqueue().size());
        assertEquals(1006, SWPlayer.getDefault().getPlayqueue().get(0).track_id);
        assertTrue(ScriptRun.PRINTED.contains("notification Sleeper Car | Odile Varga | previous, Pause, next"));
        // playSongWithStream plays the given URL as is; its third argument becomes the album
        // title.
        assertEquals(base + "tracks/1004/preview", dataSource());
        assertEquals("On air", SWPlayer.getDefault().getTrack().album.title);
        // No artist name is passed, so the artist field prints empty between the separators.
        assertTrue(ScriptRun.PRINTED.contains("notification Radio |  | previous, Pause, next"));

        // A stream that can't be reached is reported, and the player, as a device's, is not prepared without a source
        String unreachable = "PlayerModule.playSongWithStream [\"" + base + "radio/off\",\"Radio\",\"Off air\",\"\"]";
        // The shadow player throws this IOException when this URL is set as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "radio/off"), new IOException("unreachable"));
        // EMULATE makes calls in a wrong state fail as a device's player would; SILENT is set back
        // in finally so later runs are not affected.
        shadowOf(SWPlayer.getDefault()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        try {
            run(unreachable, "wait 300");
        } finally {
            shadowOf(SWPlayer.getDefault()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        }
        // The failure shows as one PLAYER_ERROR event in its window, with no crash line.
        assertEquals(List.of("event PLAYER_ERROR {\"content\":{\"errorMessage\":\"A stream error has occurred\",\"code\":10004},\"state\":\"PLAYER_ERROR\"}"),
                after("> " + unreachable).stream().filter(line -> line.startsWith("event ") || line.startsWith("crash")).toList());

        // Job 7: stats are posted online, kept while offline, and sent by pushOfflineStat
        JSONArray online = run("PlayerModule.playTrack [1003, null, false]",
                "wait 800",
                "PlayerModule.createStat [\"seeked\"]",
                "network off",
                "PlayerModule.createStat [\"paused\"]",
                "PlayerModule.stop []",
                "network wifi",
                "wait 500");
        JSONObject started = online.getJSONObject(0).getJSONObject("stat");
        // The first stat posted is the playTrack's start, with its track id and online play mode.
        assertEquals("started", started.getString("status"));
        assertEquals(1003, started.getLong("id"));
        assertEquals("online", started.getString("play_mode"));
        for (String key : List.of("creation_datetime", "time", "device_type", "current_position", "full", "format")) {
            assertTrue(key, started.has(key));
        }
        assertEquals("seeked", online.getJSONObject(1).getJSONObject("stat").getString("status"));
        // Exactly two stats reach the service while online; the two kept offline are not among
        // them.
        assertEquals(2, online.length());

        // pushOfflineStat sends the two kept stats, in the order they were made.
        JSONArray pushed = run("PlayerModule.pushOfflineStat []", "wait 1000");
        assertEquals(2, pushed.length());
        for (int i = 0; i < 2; i++) {
            JSONObject stat = pushed.getJSONObject(i).getJSONObject("stat");
            assertEquals(List.of("paused", "stopped").get(i), stat.getString("status"));
            assertEquals("offline", stat.getString("play_mode"));
            assertEquals(1003, stat.getLong("id"));
        }

        // A stat kept offline while a batch is on its way goes next; the batch is not sent again
        run("network off", "PlayerModule.createStat [\"seeked\"]", "network wifi");
        // A service started here, whose dump lists only the stats sent during this step.
        WebServiceStandIn standIn = WebServiceStandIn.start();
        try {
            // Starts sending the kept seeked stat as a batch.
            SWOfflineManager.getDefault().getAndSendOfflineStats();
            // With CURRENT_CONNECTION set to 0 through reflection, resumed is kept as offline
            // while that batch is on its way; it is set back to 1 right after.
            ReflectionHelpers.setStaticField(SWOfflineManager.class, "CURRENT_CONNECTION", 0);
            SWPlayer.getDefault().createStat("resumed");
            ReflectionHelpers.setStaticField(SWOfflineManager.class, "CURRENT_CONNECTION", 1);
            // Runs until resumed, sent after the batch, has reached the service.
            StandInSession.waitFor(() -> standIn.dump().contains("resumed"));
        } finally {
            standIn.stop();
        }
        JSONArray sent = new JSONObject(standIn.dump()).getJSONArray("stats");
        // Two entries: seeked once, then resumed, so the batch was not sent a second time.
        assertEquals(2, sent.length());
        assertEquals("seeked", sent.getJSONObject(0).getJSONObject("stat").getString("status"));
        assertEquals("resumed", sent.getJSONObject(1).getJSONObject("stat").getString("status"));
        // No crash line anywhere in the test's output.
        assertFalse(ScriptRun.PRINTED.stream().anyMatch(line -> line.startsWith("crash")));
    }
}
