/*
 * Drives DownloadModule through a ScriptRun script, a list of module calls with JSON arguments
 * mixed with network and wait steps, then checks the lines collected in ScriptRun.PRINTED. That
 * log holds echoed steps prefixed "> ", promise results and "event" lines, so line() positions
 * show order and printed() shows presence. The script sets wifi-only synchronisation on a mobile
 * network, switches to Wi-Fi, adds favourites and two rounds of top tracks, deletes an album and
 * purges everything. A last step builds a module on a new React context and checks that download
 * events now go through it.
 */
package com.selrarel.android.sdk.modules;

import static com.selrarel.android.sdk.StandInSession.ALL_TRACKS;
import static com.selrarel.android.sdk.StandInSession.last;
import static com.selrarel.android.sdk.StandInSession.line;
import static com.selrarel.android.sdk.StandInSession.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selrarel.android.sdk.modules.event.DownloadEventManager;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DownloadModule: wifi-only synchronisation, deletion and purgeAll, run through the package's modules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class DownloadModuleTest {

    @Test
    public void waitsForWifiThenDeletesAndPurgesWhatNothingElseUses() throws Exception {
        // PRINTED is static and shared across runs, so it is emptied before this script.
        ScriptRun.PRINTED.clear();
        new ScriptRun().runScript(List.of("SDKModule.initSdk [\"https://127.0.0.1:8443/\",\"fr\",\"FR\",1]",
                "network mobile",
                "SDKModule.login [\"alice\",\"alice-pass\"]",
                "wait 1000",
                "DownloadModule.setSynchronizationWithWIFI [true]",
                "DownloadModule.getSynchronizationWithWIFI []",
                "DownloadModule.setOfflineAlbum [101]",
                "wait 2000",
                "OfflineModule.isTracksOffline [[1001]]",
                "network wifi",
                "wait 3000",
                "DownloadModule.setOfflineFavoriteTracks [1007]",
                "wait 2000",
                "DownloadModule.synchronizeTopTracks [2]",
                "wait 3000",
                "DownloadModule.synchronizeTopTracks [1]",
                "wait 5000",
                "DownloadModule.deleteAlbumFromOffline [101]",
                "wait 500",
                ALL_TRACKS,
                "DownloadModule.purgeAll []",
                "wait 1500",
                ALL_TRACKS,
                "OfflineModule.getAlbumsOffline []"));
        // Checks the result of the latest getSynchronizationWithWIFI call.
        assertEquals("true", last("DownloadModule.getSynchronizationWithWIFI"));
        // Nothing downloads on a mobile network; wifi starts the queue
        assertTrue(line("> network wifi") < line("event DOWNLOAD_CONTENT {\"album_id\":101,\"state\":\"DOWNLOAD_CONTENT_STARTED\"}"));
        // The offline check made on the mobile network resolves with no tracks, before Wi-Fi is
        // switched on.
        assertTrue(line("OfflineModule.isTracksOffline resolve []") < line("> network wifi"));
        // Album 101 goes with 1003, and with 1002 since project 1's top tracks replaced project 2's;
        // 1001 stays for the favourites and top tracks
        assertTrue(printed("event REMOVE_CONTENT {\"album_id\":101,\"state\":\"REMOVE_CONTENT_FINISHED\"}"));
        assertTrue(printed("event REMOVE_TRACK {\"track_id\":1003,\"album_id\":101,\"state\":\"REMOVE_FINISHED\"}"));
        // After the album deletion, the offline tracks no longer include 1002 or 1003.
        assertTrue(printed("OfflineModule.isTracksOffline resolve [1001,1004,1006,1007,1008]"));
        // purgeAll removes everything, top tracks included, and their files
        assertTrue(line("event PURGE_ALL {\"content\":\"\",\"state\":\"PURGE_STARTED\"}")
                < line("event PURGE_ALL {\"content\":\"\",\"state\":\"PURGE_FINISHED\"}"));
        // The latest isTracksOffline result, taken after purgeAll, is empty.
        assertEquals("[]", last("OfflineModule.isTracksOffline"));
        assertEquals("[]", last("OfflineModule.getAlbumsOffline"));
        // No file whose name starts with eight hex digits and a dash may remain in the app's files
        // directory after the purge.
        try (Stream<Path> files = Files.list(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().matches("[0-9a-f]{8}-.*")));
        }

        // React reloaded: the new context's module sends the download events through that context
        ReactApplicationContext reloaded = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Any call on the new module will do; the promise ignores the outcome.
        new DownloadModule(reloaded).getOfflineOnly(new Promise() {
            public void resolve(Object value) { }
            public void reject(String code, String message) { }
            public void reject(Throwable e) { }
        });
        // The shared download event manager now holds the new context, not the one from the
        // earlier initSdk.
        assertSame(reloaded, ((DownloadEventManager) DownloadModule.Companion.getDownloadEvent()).getMReactContext());
    }
}
