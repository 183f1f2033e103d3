/*
 * Drives the SDK's offline features through script lines that ScriptRun executes, then asserts on
 * the output collected in ScriptRun.PRINTED and on the files left behind. The first test downloads
 * albums and tracklists, checks the download events, encrypted storage and playback with the
 * network off. It then restarts from the stored files and synchronises after the service's data is
 * edited in a temporary copy chosen through a system property. The second test checks that free
 * space counts only available blocks and that repeated storage scans and manager inits do not
 * leave files open.
 */
package com.selrarel.android.sdk.core;

import static com.selrarel.android.sdk.StandInSession.ALL_TRACKS;
import static com.selrarel.android.sdk.StandInSession.last;
import static com.selrarel.android.sdk.StandInSession.line;
import static com.selrarel.android.sdk.StandInSession.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** Offline jobs (DownloadModule, OfflineModule): downloads, restart and synchronisation, run through the package's modules against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class SWOfflineManagerTest {

    // Script line that calls initSdk with the base URL, language, country and a number, passed as
    // a JSON array.
    private static final String INIT = "SDKModule.initSdk [\"https://127.0.0.1:8443/\",\"fr\",\"FR\",1]";
    private static final String LOGIN = "SDKModule.login [\"alice\",\"alice-pass\"]";

    // Each argument is one script line; ScriptRun runs them in order and appends what they print
    // to the static PRINTED list.
    static void run(String... lines) throws Exception {
        new ScriptRun().runScript(Arrays.asList(lines));
    }

    @Test
    public void downloadsAlbumsAndTracklistsEncryptedKeepsThemAfterARestartAndSynchronizesChanges() throws Exception {
        // PRINTED is static, so without clearing it, output from an earlier run could satisfy
        // printed, line or last.
        ScriptRun.PRINTED.clear();
        // Order matters: the first two download requests come before the sign-in, so they take the
        // signed-out path asserted below. Signing in twice fills the users list checked later.
        // Changing the format to high before the downloads makes high the format reported back.
        run(INIT,
                "DownloadModule.setOfflineAlbum [101]",
                "DownloadModule.setOfflineTracklist [301, true]",
                "DownloadModule.setOfflineFormat [\"low\"]",
                "network wifi",
                LOGIN,
                "wait 1000",
                LOGIN,
                "wait 1000",
                "DownloadModule.setOfflineFormat [\"high\"]",
                "OfflineModule.getOfflineFormat []",
                "DownloadModule.setOfflineAlbum [101]",
                "DownloadModule.setOfflineAlbum [102]",
                // the albums are done before the tracklists are asked for: a content that ends the
                // queue cancels the requests of those still being fetched
                "wait 2500",
                "DownloadModule.setOfflineTracklist [202, false]",
                "DownloadModule.setOfflineTracklist [301, true]",
                "wait 7000",
                ALL_TRACKS,
                "OfflineModule.getAlbumsOffline []",
                "OfflineModule.getTracklistsOffline []",
                "OfflineModule.isAlbumOffline [103]",
                "OfflineModule.getCoverOfflinePath [101, \"SWAlbum\"]",
                "OfflineModule.getCoverOfflinePath [202, \"SWTrackList\"]",
                "network off",
                "PlayerModule.playTrack [1004, null, false]",
                "wait 1500");
        // Signed out: false for an album, 10007 for a tracklist
        assertTrue(printed("DownloadModule.setOfflineAlbum resolve false"));
        assertTrue(printed("DownloadModule.setOfflineTracklist reject 10007"));
        assertFalse(printed("crash"));
        // last gives what the most recent call of that method resolved with; the format comes back
        // as a JSON string, hence the quotes.
        assertEquals("\"high\"", last("OfflineModule.getOfflineFormat"));
        // Album 102 waits in the queue until 101 is done; 1005 lacks the offline right
        assertTrue(line("event DOWNLOAD_CONTENT {\"album_id\":101,\"state\":\"DOWNLOAD_CONTENT_FINISHED\"}")
                < line("event DOWNLOAD_CONTENT {\"album_id\":102,\"state\":\"DOWNLOAD_CONTENT_STARTED\"}"));
        // line gives the index of a printed line, so the check above compares indexes to show 101
        // finished before 102 started.
        assertTrue(printed("event DOWNLOAD_TRACK {\"track_id\":1003,\"album_id\":101,\"state\":\"DOWNLOAD_FINISHED\"}"));
        // Tracklist 301 is asked for while the queue is busy with other content, so it is first
        // reported as in queue.
        assertTrue(printed("event DOWNLOAD_CONTENT {\"tracklist_id\":301,\"state\":\"DOWNLOAD_CONTENT_INQUEUE\"}"));
        // ALL_TRACKS asks about the tracks of every downloaded content; 1005 is missing from the
        // result because it lacks the offline right.
        assertEquals("[1001,1002,1003,1004,1007,1008]", last("OfflineModule.isTracksOffline"));
        assertEquals("[101,102]", last("OfflineModule.getAlbumsOffline"));
        assertEquals("[202,301]", last("OfflineModule.getTracklistsOffline"));
        // Album 103 was never downloaded.
        assertEquals("false", last("OfflineModule.isAlbumOffline"));
        for (String cover : new String[] {"[101, \"SWAlbum\"]", "[202, \"SWTrackList\"]"}) {
            // The resolved path is printed on the line right after the "> " echo of the call, so
            // index + 1 reads the answer; its JSON quotes are stripped before checking that the
            // file exists.
            int i = line("> OfflineModule.getCoverOfflinePath " + cover) + 1;
            String path = ScriptRun.PRINTED.get(i).replace("OfflineModule.getCoverOfflinePath resolve ", "");
            assertTrue(new File(path.replace("\"", "")).exists());
        }
        // Played from the offline copy with the network off
        assertTrue(printed("event TIME_UPDATE {\"content\":{\"currentTime\":1,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PLAYING\"}"));

        // Signed in twice: the users list holds the user now in use
        SWOfflineManager manager = SWOfflineManager.getDefault();
        // Compared with ==, so the list must hold the very object in use, not an equal copy.
        assertTrue(manager.getUsers().stream().anyMatch(user -> user == manager.getCurrentUser()));

        // Stored encrypted under a random name, no plain audio left behind
        SWTrack track = manager.getTrackOfflineWithTrackIdAndUserId(1001, manager.getCurrentUser().user_id, 101);
        File stored = new File(track.localFilePath);
        assertTrue(stored.getName().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Only the first four bytes are kept; a plain WAV file starts with "RIFF", so these bytes
        // must differ while stored.
        byte[] head = Arrays.copyOf(Files.readAllBytes(stored.toPath()), 4);
        assertFalse(new String(head, StandardCharsets.ISO_8859_1).equals("RIFF"));
        // Decrypting the four bytes in place with the default AESCrypter gives back RIFF, which
        // shows the file holds the audio encrypted, not other data.
        AESCrypter.getDefault().decrypt(0, head, 0, 4);
        assertEquals("RIFF", new String(head, StandardCharsets.ISO_8859_1));
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(app.getFilesDir().toPath())) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().equals("000ey7tn4fc")));
        }

        // A restart reads the stored state back from the .sw files
        SWOfflineManager restarted = new SWOfflineManager();
        restarted.init(app);
        assertTrue(restarted.isOfflineAlbum(102));
        assertTrue(restarted.isOfflineTracklist(301));
        assertTrue(restarted.isTrackOffline(1003));
        assertNotNull(restarted.getCoverOfflinePath(101L, SWAlbum.class));
        assertEquals("high", restarted.getOfflineFormat());

        // The service changes: album 102 gets 1006, tracklist 301 has 1003 instead of 1002
        Path data = Files.createTempDirectory("webservice");
        for (File f : new File("stubs/webservice").listFiles()) {
            copy(f.toPath(), data.resolve(f.getName()));
        }
        // replace fails the test if the old text is absent, so the stub changing under it cannot
        // silently leave the data as it was.
        replace(data.resolve("catalogue.json"), "\"tracks\": [1004, 1005]}", "\"tracks\": [1004, 1005, 1006]}");
        replace(data.resolve("tracklists.json"), "\"tracks\": [1002, 1005]}", "\"tracks\": [1003, 1005]}");
        // Points the service at the edited copy; the property is cleared in finally so later runs
        // use the original data even if the script throws.
        System.setProperty("webservice.data", data.toString());
        try {
            run("network wifi",
                    "OfflineModule.synchronizeAlbum [102]",
                    "wait 3000",
                    "OfflineModule.synchronizeTracklist [301, true]",
                    "wait 3000",
                    "OfflineModule.getOfflineAlbum [102]",
                    "OfflineModule.getOfflineTracklist [301]",
                    "OfflineModule.isTracksOffline [[1006]]");
        } finally {
            System.clearProperty("webservice.data");
        }
        // After synchronising, album 102 lists the new 1006, tracklist 301 has 1003 in place of
        // 1002, and 1006 is now offline.
        assertEquals("{\"id\":102,\"tracks\":[{\"id\":1004},{\"id\":1005},{\"id\":1006}]}", last("OfflineModule.getOfflineAlbum"));
        assertEquals("{\"id\":301,\"tracks\":[{\"id\":1003},{\"id\":1005}]}", last("OfflineModule.getOfflineTracklist"));
        assertEquals("[1006]", last("OfflineModule.isTracksOffline"));
    }

    @Test
    public void countsOnlyTheStorageTheAppMayUseAndClosesTheFilesItReads() throws Exception {
        // Blocks reserved for root are free but not available to the app
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 0);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 0);
        assertEquals(SWOfflineManager.SWDownload.STORAGE_NOT_ENOUGH_SPACE, SWStorage.checkStorage(1_000_000D, false));

        // The mounts file and empty user files are closed once read
        Application app = RuntimeEnvironment.getApplication();
        // Empty user files are created so that init has to open and read them even though they
        // hold nothing.
        app.openFileOutput("FILE_USER.sw", Context.MODE_PRIVATE).close();
        app.openFileOutput("FILE_USERS.sw", Context.MODE_PRIVATE).close();
        // Counts this process's open descriptors through /proc/self/fd, so this check only works
        // on Linux. Twenty rounds that each left one file open would add at least 20, above the
        // margin of 10 allowed for unrelated descriptors.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            SWStorage.getAllStorageLocations();
            new SWOfflineManager().init(app);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    // Copies a tree recursively: directories are created and walked, files copied. Files.copy
    // without options throws if the target exists, which the fresh temporary directory avoids.
    private static void copy(Path from, Path to) throws Exception {
        if (Files.isDirectory(from)) {
            Files.createDirectories(to);
            for (File f : from.toFile().listFiles()) {
                copy(f.toPath(), to.resolve(f.getName()));
            }
        } else {
            Files.copy(from, to);
        }
    }

    // Asserts that the text is present, then replaces every occurrence of it and writes the file
    // back.
    private static void replace(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from));
        Files.writeString(file, text.replace(from, to));
    }
}
