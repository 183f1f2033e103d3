/*
 * Calls the SDK's public request API as an app would, against the web service that StandInSession
 * starts once for the class, and checks the models built from its answers. Each request goes
 * through call(), which hands a fresh Answer to the request, waits until the SDK has answered once
 * and returns it. value() then fails on any error and gives the latest response. Tests cover
 * catalogue reads, models built from incomplete JSON, redirected cover URLs, tracklist and
 * favourite edits, error codes for empty paths and signed-out calls, a hung request on a second
 * SDK instance, and query string building.
 */
package com.selrarel.android.sdk.core;

import static com.selrarel.android.sdk.StandInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import com.android.volley.Request;
import com.selrarel.android.sdk.StandInSession;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWSdkEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.tasks.RedirectionUrlGetterTaskKt;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** The public Java API as an app's own code calls it, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server of the web service stand-in fails under Conscrypt
public class SWRequestFactoryTest {

    /**
     * The service is started once and shared by every test; tests that sign in run initSdk again
     * first.
     */
    @BeforeClass
    public static void startWebService() throws Exception {
        StandInSession.start();
    }

    @AfterClass
    public static void stopWebService() {
        StandInSession.stop();
    }

    @Test
    public void catalogueCallsGiveTheServiceData() {
        signIn("alice", "alice-pass");

        // "t" is the tag the SDK passes back to onResponse; Answer records it, so call knows an
        // answer came even when the response is null.
        SWAlbum album = call((Answer<SWAlbum> a) -> SWRequestFactory.getAlbum("albums/101", a, "t")).value();
        assertEquals("Harbour Lights", album.title);
        assertEquals(3, album.getTracks().size());
        // The albums come back in the order their ids were asked for.
        List<SWAlbum> albums = call((Answer<CopyOnWriteArrayList<SWAlbum>> a) -> SWRequestFactory.getAlbums("albums?ids=101,103", a, "t")).value();
        assertEquals(List.of(101L, 103L), List.of(albums.get(0).album_id, albums.get(1).album_id));
        assertEquals("Marla Quinn", call((Answer<SWArtist> a) -> SWRequestFactory.getArtist("artists/1", a, "t")).value().name);
        List<SWArtist> artists = call((Answer<CopyOnWriteArrayList<SWArtist>> a) -> SWRequestFactory.getArtists("artists?ids=2,3", a, "t")).value();
        assertEquals(List.of("The Ferrous Tides", "Odile Varga"), List.of(artists.get(0).name, artists.get(1).name));
        // an answer with neither items nor similars holds no artists
        assertEquals(0, call((Answer<CopyOnWriteArrayList<SWArtist>> a) -> SWRequestFactory.getArtists("artists/1", a, "t")).value().size());

        // The Answer is kept, not just its value, because the track list is filled in after the
        // first answer; waitFor polls the second track until its album is set.
        Answer<CopyOnWriteArrayList<SWTrack>> tracks = call(a -> SWRequestFactory.getTracks("tracks?ids=1001,1004", a, "t"));
        waitFor(() -> "Iron Weather".equals(tracks.value().get(1).album.title)); // each track is completed with its album
        assertEquals("Lighthouse Keeper", tracks.value().get(0).title);
        assertEquals("Harbour Lights", tracks.value().get(0).album.title);

        SWTrackList tracklist = call((Answer<SWTrackList> a) -> SWRequestFactory.getTracklist("tracklists/201", a, "t")).value();
        assertEquals("Morning Commute", tracklist.title);
        List<SWTrackList> tracklists = call((Answer<CopyOnWriteArrayList<SWTrackList>> a) -> SWRequestFactory.getTracklists("tracklists", a, "t")).value();
        assertEquals(List.of(201L, 202L), ids(tracklists));
        SWTrackList mine = call((Answer<SWTrackList> a) -> SWRequestFactory.getMyTracklist("me/tracklists/301", a, "t")).value();
        assertEquals("Alice's Mix", mine.title);
        assertEquals(2, mine.getTracks().size());
        assertEquals(List.of(301L), ids(call((Answer<CopyOnWriteArrayList<SWTrackList>> a) -> SWRequestFactory.getMyTracklists("me/tracklists", a, "t")).value()));
        SWFavoriteTracks favourites = call((Answer<SWFavoriteTracks> a) -> SWRequestFactory.getMyFavoriteTracks(a, "t")).value();
        // Favourites come back in the service's order.
        assertEquals(List.of(1001L, 1007L), trackIds(favourites.getTracks()));

        // new tracks and a new title are kept in the JSON, so a copy rebuilt from it has them
        album.setTracks(new CopyOnWriteArrayList<>(album.getTracks().subList(0, 2)));
        assertEquals(List.of(1001L, 1002L), trackIds(new SWAlbum(album.json).getTracks()));
        // subList(1, 2) keeps only the second track, 1005; setTitle must likewise update the JSON
        // for rebuilt to see it.
        mine.setTracks(new CopyOnWriteArrayList<>(mine.getTracks().subList(1, 2)));
        mine.setTitle("Alice's Best");
        SWTrackList rebuilt = new SWTrackList(mine.json);
        assertEquals("Alice's Best", rebuilt.title);
        assertEquals(List.of(1005L), trackIds(rebuilt.getTracks()));
        // equal tracks and tracklists are one in a hash set
        assertEquals(1, new HashSet<>(List.of(mine, rebuilt)).size());
        assertEquals(1, new HashSet<>(List.of(tracks.value().get(0), new SWTrack(tracks.value().get(0).json))).size());
    }

    @Test
    public void jsonWithEmptyOrMissingPartsGivesModelsWithoutThem() {
        signIn("alice", "alice-pass");
        // A null items value gives null tracks, not an empty list, while an empty array and a
        // missing key give models that compare equal.
        assertNull(new SWFavoriteTracks("{\"count_item\":0,\"items\":null}").getTracks());
        assertTrue(new SWFavoriteTracks("{\"count_item\":0,\"items\":[]}").equals(new SWFavoriteTracks("{\"count_item\":0}")));
        // tracks and lists given as objects instead of arrays come out null, while the other
        // fields still parse.
        SWTrackList list = new SWTrackList("{\"id\":7,\"tracks\":{},\"lists\":{},\"id_user\":\"u\"}");
        assertEquals("u", list.id_user);
        assertNull(list.getTracks());
        assertNull(list.lists);
        // a track without album id, and one whose JSON can't be read
        assertEquals("{\"track_id\":5}", new SWTrack("{\"id\":5}").getLightObjectForEvent().toString());
        assertEquals("{\"track_id\":0}", new SWTrack("none").getLightObjectForEvent().toString());
    }

    @Test
    public void aCoverUrlGivesTheUrlItRedirectsToAndAMalformedOneNull() throws Exception {
        signIn("alice", "alice-pass");
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        HttpServer covers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + covers.getAddress().getPort();
        // Every response carries the same Location header, but only a request for the path /cover
        // gets a 302; other paths get 200.
        covers.createContext("/", exchange -> {
            boolean moved = exchange.getRequestURI().getPath().equals("/cover");
            exchange.getResponseHeaders().add("Location", base + "/cover.png");
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(moved ? 302 : 200, -1);
            exchange.close();
        });
        covers.start();
        try {
            // getPath leaves out the query, so ?width=400 still counts as /cover and is
            // redirected; the result is the Location target.
            assertEquals(base + "/cover.png", RedirectionUrlGetterTaskKt.getRedirectionUrl(base + "/cover?width=400"));
            // A string that isn't a URL gives null rather than an exception.
            assertNull(RedirectionUrlGetterTaskKt.getRedirectionUrl("no url"));
        } finally {
            covers.stop(0);
        }
    }

    @Test
    public void editingCallsChangeTheUsersData() throws Exception {
        // The edits are made on a different account from the one the other tests read, so their
        // expected tracklists and favourites stay as they are.
        signIn("bob", "bob-pass");

        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.createTracklist("Harbour and Rain", false, a, "t")).value());
        List<SWTrackList> lists = call((Answer<CopyOnWriteArrayList<SWTrackList>> a) -> SWRequestFactory.getMyTracklists("me/tracklists", a, "t")).value();
        // The new tracklist is expected last in the list.
        SWTrackList created = lists.get(lists.size() - 1);
        assertEquals("Harbour and Rain", created.title);
        long id = created.tracklist_id;

        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.addAlbumTracksIntoTracklist(101, id, a, "t")).value());
        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.addTracksIntoTracklist(List.of(1004L, 1005L), id, a, "t")).value());
        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.addTracklistTracksIntoTracklist(202, id, a, "t")).value());
        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.deleteTracksFromTracklist(List.of(1002L, 1004L), id, a, "t")).value());
        SWTrackList edited = call((Answer<SWTrackList> a) -> SWRequestFactory.getMyTracklist("me/tracklists/" + id, a, "t")).value();
        // Album 101 adds 1001 to 1003 and the call above adds 1004 and 1005; removing 1002 and
        // 1004 must leave the list asserted here, so 1007 and 1008 come from tracklist 202.
        assertEquals(List.of(1001L, 1003L, 1005L, 1007L, 1008L), trackIds(edited.getTracks()));

        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.deleteTracklist(id, a, "t")).value());
        // Once the created tracklist is deleted, only 302 remains.
        assertEquals(List.of(302L), ids(call((Answer<CopyOnWriteArrayList<SWTrackList>> a) -> SWRequestFactory.getMyTracklists("me/tracklists", a, "t")).value()));

        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.addInMyFavorites("me/favorites/tracks", List.of(1006L, 1008L), a, "t")).value());
        assertTrue(call((Answer<Boolean> a) -> SWRequestFactory.deleteFromMyFavorites("me/favorites/tracks", List.of(1004L, 1006L), a, "t")).value());
        // Adding 1006 and 1008 and then removing 1004 and 1006 must leave only 1008.
        assertEquals(List.of(1008L), trackIds(call((Answer<SWFavoriteTracks> a) -> SWRequestFactory.getMyFavoriteTracks(a, "t")).value().getTracks()));
        JSONObject body = new JSONObject("{\"items\":[1001]}");
        // post returns the raw response body, which is parsed here; the posted 1001 comes after
        // the 1008 already present.
        String posted = call((Answer<String> a) -> SWRequestFactory.post("me/favorites/tracks", body, true, a, "t")).value();
        assertEquals(List.of(1008L, 1001L), trackIds(new SWFavoriteTracks(posted).getTracks()));
    }

    @Test
    public void anEmptyPathGives10001AndAUserCallSignedOutGives10007() {
        signIn("alice", "alice-pass");
        // cast lets one list of Answer<Object> consumers drive methods whose results have
        // different types.
        List<Consumer<Answer<Object>>> emptyPaths = List.of(
                a -> SWRequestFactory.getAlbum("", cast(a), "t"),
                a -> SWRequestFactory.getAlbums("", cast(a), "t"),
                a -> SWRequestFactory.getArtist("", cast(a), "t"),
                a -> SWRequestFactory.getArtists("", cast(a), "t"),
                a -> SWRequestFactory.getTracks("", cast(a), "t"),
                a -> SWRequestFactory.getTracklist("", cast(a), "t"),
                a -> SWRequestFactory.getTracklists("", cast(a), "t"),
                a -> SWRequestFactory.getMyTracklist("", cast(a), "t"),
                a -> SWRequestFactory.getMyTracklists("", cast(a), "t"),
                a -> SWRequestFactory.post("", new JSONObject(), true, cast(a), "t"));
        // 10001 is the code each of these calls reports for an empty path.
        for (Consumer<Answer<Object>> c : emptyPaths) {
            assertEquals(10001, call(c).error.code);
        }

        // After logout, each call in the list below must answer with 10007.
        SWRequestFactory.logout();
        List<Consumer<Answer<Object>>> userCalls = List.of(
                a -> SWRequestFactory.getMyTracklist("me/tracklists/301", cast(a), "t"),
                a -> SWRequestFactory.getMyTracklists("me/tracklists", cast(a), "t"),
                a -> SWRequestFactory.getMyFavoriteTracks(cast(a), "t"),
                a -> SWRequestFactory.createTracklist("New", false, cast(a), "t"),
                a -> SWRequestFactory.deleteTracklist(301, cast(a), "t"),
                a -> SWRequestFactory.addTracksIntoTracklist(List.of(1001L), 301, cast(a), "t"),
                a -> SWRequestFactory.deleteTracksFromTracklist(List.of(1002L), 301, cast(a), "t"),
                a -> SWRequestFactory.addAlbumTracksIntoTracklist(101, 301, cast(a), "t"),
                a -> SWRequestFactory.addTracklistTracksIntoTracklist(201, 301, cast(a), "t"),
                a -> SWRequestFactory.addInMyFavorites("me/favorites/tracks", List.of(1001L), cast(a), "t"),
                a -> SWRequestFactory.deleteFromMyFavorites("me/favorites/tracks", List.of(1001L), cast(a), "t"));
        for (Consumer<Answer<Object>> c : userCalls) {
            assertEquals(10007, call(c).error.code);
        }
        // the service's own refusal reaches the app too: a private tracklist of another user
        Answer<SWTrackList> refused = call(a -> SWRequestFactory.getTracklist("tracklists/302", a, "t"));
        assertEquals(404, refused.error.code);
    }

    @Test
    public void initSdkOnAnInstanceOfItsOwnAndARequestStillUnansweredHoldsUpNoOther() throws Exception {
        // Clears the initialised flag and resets the default instance before a new SWSdk runs
        // initSdk.
        SWRequestFactory.setSdkInitialized(false);
        SWSdk.getDefault().reInitInstance();
        // An array lets the anonymous callback set a flag the test thread polls.
        final boolean[] ready = new boolean[1];
        new SWSdk().initSdk(RuntimeEnvironment.getApplication(), StandInSession.baseUrl(), "fr", "FR", 1L, new SWSdkEvent() {
            public void success() { ready[0] = true; }
            public void error(SWError error) { }
        });
        waitFor(() -> ready[0]);
        signIn("alice", "alice-pass");

        // The socket accepts connections at the system level but never reads or replies, so the
        // request sent to it stays unanswered while the tracklist call below must still complete.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, never answers
            // Added straight to the default instance's request queue with a callback that does
            // nothing.
            SWSdk.getDefault().getRequestQueue().add(new SWRequest<String>(Request.Method.GET,
                    "https://127.0.0.1:" + silent.getLocalPort() + "/", null, new Bundle(), (r, j, e, t) -> { }, false, "silent"));
            assertEquals("Morning Commute", call((Answer<SWTrackList> a) -> SWRequestFactory.getTracklist("tracklists/201", a, "t")).value().title);
        }
    }

    @Test
    public void queryParametersABonusAndTheTokenMakeOneQuery() throws Exception {
        signIn("alice", "alice-pass");
        Bundle ws = new Bundle();
        ws.putString(SWRequestFactory.SWRequestConfig.REQUEST_WS_BASE_URL, "https://127.0.0.1/");
        ws.putString(SWRequestFactory.SWRequestConfig.REQUEST_WS_PATH, "tracks");
        ws.putBoolean(SWRequestFactory.SWRequestConfig.REQUEST_WS_TOKEN, true);
        // A limit of 2 splits only at the first "=": bonus[0] is "bonus" and bonus[1] is
        // "&ids=1001,1004". The expected URL has no "bonus" key; the raw value is merged after the
        // path so that its leading "&" becomes the "?".
        String[] bonus = "bonus=&ids=1001,1004".split("=", 2); // a key built at runtime, its raw value
        Bundle params = new Bundle();
        params.putString(bonus[0], bonus[1]);
        // The access token is added last, as the user parameter, because REQUEST_WS_TOKEN is true.
        assertEquals("https://127.0.0.1/tracks?ids=1001,1004&user=" + SWOfflineManager.getDefault().getCurrentUser().access_token,
                SWRequestFactory.getUrlWithParams(params, ws));
    }

    /** What the SDK answered, in the order it answered. */
    static class Answer<T> implements SWWebServiceResult<T> {
        /**
         * values keeps only non-null responses; answers gets one tag per callback, including error
         * callbacks, which is what call waits on.
         */
        final List<T> values = new CopyOnWriteArrayList<>();
        final List<Object> answers = new CopyOnWriteArrayList<>();
        /**
         * Written on the callback side and read by the test thread, hence volatile.
         */
        volatile SWError error;

        @Override
        public void onResponse(T response, String metaJson, SWError error, Object tag) {
            if (response != null) values.add(response);
            if (error != null) this.error = error;
            answers.add(tag);
        }

        T value() {
            // Passes when error is null; otherwise the message "error " plus the code tells which
            // code came back.
            assertNull(error == null ? null : "error " + error.code, error);
            // Gives the latest response, or null if every answer so far had a null response.
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> SWWebServiceResult<T> cast(Answer<Object> a) {
        // Answer<Object> can't be cast directly to SWWebServiceResult<T>, so the cast goes through
        // the wildcard type; the compiler cannot check it.
        return (SWWebServiceResult<T>) (SWWebServiceResult<?>) a;
    }

    private static <T> Answer<T> call(Consumer<Answer<T>> call) {
        Answer<T> answer = new Answer<>();
        call.accept(answer);
        // Returns after the first callback; later callbacks still add to the same Answer, and
        // value() reads the newest.
        waitFor(() -> !answer.answers.isEmpty());
        return answer;
    }

    private static void signIn(String login, String password) {
        // initSdk runs before every sign-in, and the sign-in must return a token for the user
        // calls that follow.
        StandInSession.initSdk();
        assertNotNull(StandInSession.signIn(login, password).access_token);
    }

    /**
     * Collects the tracklist ids in list order; a null list throws.
     */
    private static List<Long> ids(List<SWTrackList> tracklists) {
        List<Long> ids = new ArrayList<>();
        for (SWTrackList t : tracklists) ids.add(t.tracklist_id);
        return ids;
    }

    /**
     * Collects the track ids in list order; a null track list, as from items null, throws a
     * NullPointerException.
     */
    private static List<Long> trackIds(List<SWTrack> tracks) {
        List<Long> ids = new ArrayList<>();
        for (SWTrack t : tracks) ids.add(t.track_id);
        return ids;
    }
}
