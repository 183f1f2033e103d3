/*
 * Exercises the SDK's cached-content manager end to end under Robolectric, against the local web
 * service that StandInSession starts. The class setup copies the service's data into a temporary
 * folder, so that the test can later make one audio file vanish. The long test signs in through
 * SDKModule.initSdk and then works through a windowed tracklist, freezing and stopping,
 * preloading, offline removal, radio mode and a failing download. Results arrive asynchronously,
 * so each step polls with waitFor on lists that the delegate and the download listener fill. The
 * steps share the SDK singletons (player, offline manager) and must run in order, because later
 * steps rely on contents and offline tracks that earlier ones left behind. The second test checks
 * the user's downloading-queue order without the service.
 */
package com.selrarel.android.sdk.core.cache;

import static com.selrarel.android.sdk.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selrarel.android.sdk.StandInSession;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManagerDelegate;
import com.selrarel.android.sdk.core.cache.services.radio.SWRadioModePlayer;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent;
import com.selrarel.android.sdk.modules.SDKModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Job 17 as an app's code runs it after initSdk and a sign-in: cached contents and radio mode. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server of the web service stand-in fails under Conscrypt
public class SWCachedContentManagerTest {

    /** What the manager's delegate hears: "serviceId [track ids of the cached window]". */
    private final List<String> changes = new CopyOnWriteArrayList<>();
    /**
     * Each change becomes one string, so the waits below can compare plain text; for example,
     * content 301 holding tracks 1002, 1005 and 1001 is recorded as "301 [1002, 1005, 1001]". The
     * copy-on-write list lets callback threads append while the test thread reads it.
     */
    private final SWCachedContentManagerDelegate delegate = content -> changes.add(content.getServiceId() + " " + ids(content.getTracks()));
    private final List<String> downloadStates = new CopyOnWriteArrayList<>();
    /**
     * Only the state is kept; the event name and content are dropped, so a wait can only ask
     * whether a state such as DOWNLOAD_CONTENT_FINISHED has occurred at some point.
     */
    private final ReactDownloadEvent downloads = (name, state, content) -> downloadStates.add(state);

    /** The stand-in's data, copied so that a track's audio can go missing. */
    private static Path data;

    @BeforeClass
    public static void startWebService() throws Exception {
        // A fresh temporary directory per run means that moving an audio file away later leaves
        // the checked-in stubs untouched.
        data = Files.createTempDirectory("webservice");
        // Files.walk yields each directory before its entries, so every folder exists in the copy
        // before its files land in it; relativize maps stubs/webservice/audio/x to data/audio/x.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/webservice"))) {
            // Casting the stream's iterator method to Iterable allows a for-each loop, while
            // try-with-resources still closes the walk.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(Paths.get("stubs/webservice").relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The property only needs to hold while the service starts; the finally clears it even if
        // start throws, so it does not linger in the JVM.
        System.setProperty("webservice.data", data.toString());
        try {
            StandInSession.start();
        } finally {
            System.clearProperty("webservice.data");
        }
    }

    @AfterClass
    public static void stopWebService() {
        // Runs once after every test of the class has finished.
        StandInSession.stop();
    }

    @Test
    public void playsPreloadsAndRemovesCachedContentsThenRadioModePrunesTheQueue() throws Exception {
        SWCachedContentManager manager = initAndSignIn();
        manager.setDelegate(delegate);
        SWPlayer player = SWPlayer.getDefault();
        player.repeat(SWPlayer.REPEAT_STATE.NO_REPEAT);
        SWOfflineManager offline = SWOfflineManager.getDefault();

        // alice's tracklist 301 made 7 tracks long, played as a temporary content with a window of 3
        final List<Boolean> added = new ArrayList<>();
        // The callback only records the success flag, and waitFor blocks until the response comes
        // back. After this call, tracklist 301 holds the seven tracks checked below.
        SWRequestFactory.addTracksIntoTracklist(List.of(1001L, 1003L, 1004L, 1006L, 1007L), 301, (ok, json, error, tag) -> added.add(ok), "add");
        waitFor(() -> !added.isEmpty());
        SWCachedContent mix = new SWCachedContent(301, SWCachedContentCallType.Tracklist);
        // The window caches at most 3 tracks of the queue, so from [1002, 1005, 1001, 1003, ...]
        // only the first three are reported and downloaded.
        mix.maxCachedTracks = 3;
        mix.minCachedTracksBeforeRefresh = 1;
        manager.playCachedContent(mix);
        waitFor(() -> changes.contains("301 [1002, 1005, 1001]"));
        assertEquals(1002, (long) player.getTrack().track_id);
        // The player queue holds all seven tracks, even though only three of them are cached.
        assertEquals("[1002, 1005, 1001, 1003, 1004, 1006, 1007]", ids(player.getPlayqueue()));
        waitFor(() -> offline.isTrackOffline(1002) && offline.isTrackOffline(1001));

        // the fifth track: the window starts at it, and the tracks left behind leave offline
        player.playFrom(4, null);
        // Index 4 of the seven-track queue is 1004, so the window re-anchors there and covers
        // 1004, 1006 and 1007.
        waitFor(() -> last(changes).equals("301 [1004, 1006, 1007]"));
        SWCachedContent stored = offline.getOfflineCachedContent(301, SWCachedContentCallType.Tracklist, true);
        // This waits until all three tracks of the new window are downloaded before checking that
        // the earlier ones are gone.
        waitFor(() -> manager.getCountAvailableTracksForContent(stored) == 3);
        assertFalse(offline.isTrackOffline(1002));
        assertFalse(offline.isTrackOffline(1001));

        // a cached track plays from its offline copy, and the window moves on too
        player.playFrom(5, null);
        // Index 5 is 1006, and only 1007 follows it, so the window shrinks to two tracks.
        waitFor(() -> last(changes).equals("301 [1006, 1007]"));
        // A non-empty local path shows that the player took the downloaded file, not a stream.
        assertFalse(player.getTrack().localFilePath.isEmpty());

        // frozen, the content outlives the stop
        manager.freezeTrackListById(301);
        // Freezing comes before the stop; the assertions below show that the stop then keeps the
        // content.
        manager.stopCachedContent();
        // A new instance with the same id and type finds the stored content, so lookups go by id
        // and type, not by object identity.
        SWCachedContent kept = new SWCachedContent(301, SWCachedContentCallType.Tracklist);
        assertTrue(manager.isCachedContentPermanentlyCached(kept));
        assertEquals("[1006, 1007]", ids(manager.retrieveOfflineCachedContent(kept).getTracks()));
        assertEquals(2, manager.getCountAvailableTracksForContent(manager.retrieveOfflineCachedContent(kept)));

        // a temporary content: played, then stopped and removed
        manager.playCachedContent(new SWCachedContent(202, SWCachedContentCallType.Tracklist));
        // Tracklist 202 is not frozen; its window starts with 1007, which is also the track that
        // starts playing.
        waitFor(() -> changes.contains("202 [1007, 1008, 1003]") && player.getTrack().track_id == 1007);
        assertNotNull(offline.getOfflineCachedContent(202, SWCachedContentCallType.Tracklist, true));
        waitFor(() -> offline.isTrackOffline(1008));
        manager.stopCachedContent();
        // Stopping an unfrozen content deletes it from offline storage.
        assertNull(offline.getOfflineCachedContent(202, SWCachedContentCallType.Tracklist, null));
        // its tracks' references went with it
        assertFalse(offline.isTrackOfflineWithUser(1008, offline.getCurrentUser().user_id, 202));
        assertTrue(player.getPlayqueue().isEmpty());

        // preloaded: an album, a tracklist and the favourites; album 999 is unknown (404)
        SWCachedContent album = new SWCachedContent(101, SWCachedContentCallType.Album);
        SWCachedContent tracklist = new SWCachedContent(201, SWCachedContentCallType.Tracklist);
        SWCachedContent favourites = new SWCachedContent(0, SWCachedContentCallType.FavoriteTracks);
        SWCachedContent unknown = new SWCachedContent(999, SWCachedContentCallType.Album);
        // The unknown album is preloaded in the same loop; its 404 must not keep the other three
        // from being stored.
        for (SWCachedContent content : List.of(album, tracklist, favourites, unknown)) {
            manager.addAndPreloadCachedContent(content);
        }
        waitFor(() -> manager.getCountAvailableTracksForContent(album) == 3 && manager.getCountAvailableTracksForContent(tracklist) == 3
            && manager.getCountAvailableTracksForContent(favourites) == 2);
        // Fresh instances are used again, so these lookups also go by id and type.
        assertEquals("[1001, 1002, 1003]", ids(manager.retrieveOfflineCachedContent(new SWCachedContent(101, SWCachedContentCallType.Album)).getTracks()));
        assertEquals("[1001, 1004, 1006]", ids(manager.retrieveOfflineCachedContent(new SWCachedContent(201, SWCachedContentCallType.Tracklist)).getTracks()));
        assertTrue(manager.isCachedContentPermanentlyCached(new SWCachedContent(0, SWCachedContentCallType.FavoriteTracks)));
        assertFalse(manager.isCachedContentPermanentlyCached(unknown));
        assertNull(manager.retrieveOfflineCachedContent(unknown));
        assertEquals(0, manager.getCountAvailableTracksForContent(unknown));
        // album 102: 1004 is offline already and 1005 has no offline right, so nothing is left to download
        final List<SWAlbum> albums = new ArrayList<>();
        // Album 102 is fetched from the service so that the content can be built from a full
        // SWAlbum.
        SWRequestFactory.getAlbum("albums/102", (response, json, error, tag) -> albums.add(response), "album");
        waitFor(() -> !albums.isEmpty());
        SWCachedContent partial = new SWCachedContent(albums.get(0));
        // The listener is registered before the add, so the FINISHED state cannot be missed.
        offline.registerReactDownloadEvent(downloads);
        manager.addCachedContentInOffline(partial);
        waitFor(() -> downloadStates.contains("DOWNLOAD_CONTENT_FINISHED"));
        // Only one track counts as available, not the album's full track list.
        assertEquals(1, manager.getCountAvailableTracksForContent(partial));
        network(true);
        manager.removeCachedContentFromOffline(partial);
        assertFalse(manager.isCachedContentPermanentlyCached(partial));
        manager.removeCachedContentFromOffline(favourites);
        assertFalse(manager.isCachedContentPermanentlyCached(favourites));
        assertNull(manager.retrieveOfflineCachedContent(favourites));
        // Neither removal changes album 101's count of three available tracks.
        assertEquals(3, manager.getCountAvailableTracksForContent(album));

        // radio mode: the queue starts at the playing track; offline, 1005 (no offline right) is skipped
        final List<SWTrack> tracks = new ArrayList<>();
        // The four tracks come back in the requested order, [1001, 1004, 1005, 1006], which is
        // reused for the radio queue and for the loose album.
        SWRequestFactory.getTracks("tracks?ids=1001,1004,1005,1006", (response, json, error, tag) -> tracks.addAll(response), "tracks");
        waitFor(() -> tracks.size() == 4);
        SWRadioModePlayer radio = new SWRadioModePlayer(player);
        radio.startRadioMode();
        // Starting at index 1 under radio mode leaves the queue as [1004, 1005, 1006]; 1001, which
        // comes before the playing track, is dropped.
        player.setPlayqueue(tracks, 1);
        waitFor(() -> ids(player.getPlayqueue()).equals("[1004, 1005, 1006]"));
        assertEquals(1004, (long) player.getTrack().track_id);
        network(false);
        // Index 1 is 1005; offline, playback lands on 1006 instead.
        player.playFrom(1, null);
        waitFor(() -> player.getTrack().track_id == 1006);
        // pass gives both the main looper and background work half a second, so any pruning would
        // have happened before the queue is read.
        pass(500);
        assertEquals("[1004, 1005, 1006]", ids(player.getPlayqueue())); // offline: left as it is
        network(true);
        radio.stopRadioMode();
        // With radio mode stopped, index 2 (1006) plays and the queue keeps all three tracks.
        player.playFrom(2, null);
        pass(1000);
        assertEquals(1006, (long) player.getTrack().track_id);
        assertEquals("[1004, 1005, 1006]", ids(player.getPlayqueue()));
        player.stop();

        // a track that fails to download leaves the content, also with no download listener
        Files.move(data.resolve("audio/1008.wav"), data.resolve("audio/1008.wav.gone"));
        SWCachedContent failing = new SWCachedContent(202, SWCachedContentCallType.Tracklist);
        manager.addAndPreloadCachedContent(failing);
        // Of tracklist 202's window [1007, 1008, 1003], only the two tracks that downloaded remain
        // in the stored content.
        waitFor(() -> manager.retrieveOfflineCachedContent(failing) != null
            && ids(manager.retrieveOfflineCachedContent(failing).getTracks()).equals("[1007, 1003]"));

        // an album without a track list takes tracks up to its maximum, the first ones kept; an equal content is found in a set
        SWCachedContent loose = new SWCachedContent(new SWAlbum("{\"id\":103,\"title\":\"Loose\"}"));
        loose.maxCachedTracks = 2;
        // Of the four tracks [1001, 1004, 1005, 1006], addTracks keeps only the first two because
        // maxCachedTracks is 2.
        loose.addTracks(tracks);
        assertEquals("[1001, 1004]", ids(loose.getTracks()));
        // The set lookup succeeds only if equals and hashCode agree on album 103's id and type,
        // not on its tracks or limits.
        assertTrue(new HashSet<>(List.of(loose)).contains(new SWCachedContent(103, SWCachedContentCallType.Album)));
    }

    @Test
    public void aCachedContentGoesAheadOfAQueuedAlbumThatStaysQueued() {
        // A user built from JSON that holds only an id is enough for the queue; no sign-in is
        // involved.
        SWUser user = new SWUser("{\"id\":\"u\"}");
        SWAlbum album = new SWAlbum(102L, "Iron Weather");
        user.addContentToDownloadingQueue(album);
        SWCachedContent mix = new SWCachedContent(301, SWCachedContentCallType.Tracklist);
        user.addContentToDownloadingQueue(mix);
        // The tracklist content is added last but comes out first, while the album stays in the
        // queue behind it.
        assertEquals(List.of(mix, album), new ArrayList<>(user.getDownloadingQueue()));
    }

    private static String last(List<String> list) {
        // An empty list yields "", so a wait that compares against last() simply keeps polling
        // instead of throwing.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    /**
     * This relies on List.toString, which gives the "[1002, 1005]" form used in every comparison
     * above.
     */
    static String ids(List<SWTrack> tracks) {
        List<Long> ids = new ArrayList<>();
        for (SWTrack t : tracks) {
            ids.add(t.track_id);
        }
        return ids.toString();
    }

    /** The device on Wi-Fi with room on its storage, SDKModule.initSdk, then alice signs in. */
    private static SWCachedContentManager initAndSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Registering 1,000,000 total, free and available blocks for both storage roots means any
        // free-space check during downloads sees plenty of room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
        // Every media source reports a 3000 ms duration and a zero preparation delay, so the
        // player can prepare any track at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        network(true);
        final List<Object> settled = new CopyOnWriteArrayList<>();
        // The promise records whichever outcome arrives; the assertion below needs it to be a
        // resolve with true.
        new SDKModule(new ReactApplicationContext(app)).initSdk(StandInSession.baseUrl(), "fr", "FR", 1, new Promise() {
            public void resolve(Object value) { settled.add(value); }
            public void reject(String code, String message) { settled.add(code); }
            public void reject(Throwable e) { settled.add(e); }
        });
        waitFor(() -> !settled.isEmpty());
        assertEquals(true, settled.get(0));
        StandInSession.signIn("alice", "alice-pass");
        // The manager comes from SDKModule's companion, after initSdk and the sign-in have run.
        return SDKModule.Companion.getMCachedContentManager();
    }

    private static void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The arguments are detailed state, network type, subtype, availability and state; off
        // reports a disconnected Wi-Fi network rather than no network at all.
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        // The connectivity broadcast lets the SDK's receivers see the change, and idling the main
        // looper runs them before this method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pass(long ms) {
        // Each 20 ms step advances both Robolectric's main-looper clock and real time, so posted
        // tasks and background threads both progress; 500 ms makes 25 steps.
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
