/*
 * Drives SWChromecastManager and SWPlayer against a cast receiver from StandInReceiver and the web
 * service that StandInSession starts once for the class. castCallback and playerEvent append
 * readable lines to events, and each step waits for the line it expects through waitFor, which
 * runs the main looper. The first test signs in, loads two tracks, connects, plays them as a
 * queue, pauses, seeks and stops, then checks the exact messages the receiver got, in order. The
 * second makes the connection fail and checks that the error comes before the disconnect and that
 * nothing is sent.
 */
package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.StandInReceiver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.selrarel.android.sdk.StandInSession;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS server of the web service stand-in fails under Conscrypt
public class SWChromecastManagerTest {

    /** Records every callback of the cast manager and of the player, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by onError and checked by the failed-connection test.
     */
    private SWError lastError;

    /**
     * Only the callbacks the tests wait on are recorded; device updates and volume changes are
     * ignored.
     */
    private final SWChromecastCallback castCallback = new SWChromecastCallback() {
        public void onDeviceOnline(MediaRouter.RouteInfo device) { events.add("online " + device.getName()); }
        public void onDeviceOffline(MediaRouter.RouteInfo device) { events.add("offline " + device.getName()); }
        public void onDeviceConnected(MediaRouter.RouteInfo device) { events.add("connected " + device.getName()); }
        public void onDeviceUpdate(MediaRouter.RouteInfo device) { }
        public void onDeviceDisconnected(MediaRouter.RouteInfo device, SWError error) { events.add("disconnected " + device.getName()); }
        public void onDeviceVolumeChanged(MediaRouter.RouteInfo device, int volume) { }
        public void onApplicationConnected(boolean alreadyLaunched) { events.add("application connected " + alreadyLaunched); }
        public void onApplicationDisconnected() { events.add("application disconnected"); }
        public void onError(SWError error) { lastError = error; events.add("error"); }
    };

    private final SWPlayerEvent playerEvent = new SWPlayerEvent() {
        // Recorded as "STATE position/duration", for example "PLAYER_STATE_IS_PLAYING 1000/3000".
        public void onTimeUpdate(SWPlayer.PLAYER_STATE state, int currentPosition, int trackDuration) {
            events.add(state + " " + currentPosition + "/" + trackDuration);
        }
        public void onBufferUpdate(int buffer) { }
        public void onPlayback(SWTrack currentTrack) { events.add("playback " + currentTrack.track_id); }
        public void onPlaybackError(Exception playbackException) { }
        public void onPrevious() { }
        public void onNext() { }
        public void onPreviousPressed() { }
        public void onNextPressed() { }
        public void onFinished() { }
        public void onPlayqueueChanged(List<SWTrack> fullPlayqueue) { }
        public void onChromecastPlayerUpdate(JSONObject playPosition) { }
    };

    @BeforeClass
    public static void startWebService() throws Exception {
        StandInSession.start();
    }

    @AfterClass
    public static void stopWebService() {
        StandInSession.stop();
    }

    @Before
    public void resetStandIns() {
        // Clears the receiver's recorded messages before each test.
        StandInReceiver.reset();
        Context context = RuntimeEnvironment.getApplication();
        MediaRouter router = MediaRouter.getInstance(context);
        // Selects the default route so no cast route stays selected from an earlier test; waitFor
        // then runs the looper so the change is handled before init.
        router.selectRoute(router.getDefaultRoute());
        waitFor(() -> true);
        SWChromecastManager.getDefault().init(context, "APP1");
        SWChromecastManager.getDefault().registerCallback(castCallback);
    }

    @Test
    public void castsAQueueOfTwoTracksThenPausesSeeksAndStops() {
        StandInSession.initSdk();
        SWUser user = StandInSession.signIn("alice", "alice-pass");
        final List<SWTrack> tracks = new ArrayList<>();
        // The callback fills the list on the main looper, so the test waits until both tracks are
        // in.
        SWRequestFactory.getTracks("tracks?ids=1001,1002", (response, json, error, tag) -> tracks.addAll(response), "tracks");
        waitFor(() -> tracks.size() == 2);

        SWChromecastManager cast = SWChromecastManager.getDefault();
        SWPlayer player = SWPlayer.getDefault();
        player.registerPlayerEvent(playerEvent);
        // Discovery yields one device, the cast route.
        waitFor(() -> cast.getDevices().size() == 1);
        MediaRouter.RouteInfo device = cast.getDevices().get(0);
        assertEquals(MediaRouter.CAST_ROUTE_ID, device.getId());

        // The token is set before connecting, and the first message the receiver gets is the auth
        // message carrying it.
        cast.setToken(user.access_token);
        cast.connectWithDevice(device);
        // false: the application was not already running on the device.
        waitFor(() -> events.contains("application connected false"));
        assertTrue(events.contains("connected Living Room TV"));
        assertTrue(player.isConnectedToChromecastApplication());

        player.setPlayqueue(tracks, 0);
        waitFor(() -> events.contains("playback 1001"));
        // Moves the receiver's playback on by one second, reported as 1000 of 3000.
        StandInReceiver.advance(1);
        waitFor(() -> events.contains("PLAYER_STATE_IS_PLAYING 1000/3000"));
        player.pause();
        waitFor(() -> events.contains("PLAYER_STATE_IS_PAUSED 1000/3000"));
        player.seekTo(2000);
        waitFor(() -> events.contains("PLAYER_STATE_SEEK 1000/3000")); // "seeked" comes before the new "time"
        // The player reports the new position even though the SEEK event still held the old one.
        assertEquals(2000, player.getCurrentPosition());

        // Stopping also disconnects the device, so no device stays connected afterwards.
        player.stop();
        waitFor(() -> events.contains("disconnected Living Room TV"));
        assertNull(cast.getCurrentDeviceConnected());
        assertFalse(player.isConnectedToChromecast());

        List<String> received = StandInReceiver.getReceivedMessages();
        assertEquals("{\"type\":\"auth\",\"user\":\"" + user.access_token + "\"}", received.get(0));
        assertEquals("{\"type\":\"requestStatus\"}", received.get(1));
        assertTrue(received.get(2).startsWith("{\"type\":\"player\",\"trackId\":1001,\"action\":\"play\""));
        // The play message names the first track and also carries the second, so the whole queue
        // goes in one message.
        assertTrue(received.get(2).contains("\"id\":1002"));
        assertEquals("{\"type\":\"player\",\"action\":\"pause\"}", received.get(3));
        // The seek to 2000 goes out as currentTime 2.
        assertEquals("{\"type\":\"player\",\"action\":\"seek\",\"currentTime\":2}", received.get(4));
        // Exactly five messages: stop adds none.
        assertEquals(5, received.size());
    }

    @Test
    public void aConnectionThatFailsReportsAnError() {
        SWChromecastManager cast = SWChromecastManager.getDefault();
        // Discovery works without initSdk or sign-in.
        waitFor(() -> cast.getDevices().size() == 1);

        // Makes the next GoogleApiClient connection fail.
        GoogleApiClient.failNextConnection();
        cast.connectWithDevice(cast.getDevices().get(0));
        waitFor(() -> events.contains("disconnected Living Room TV"));

        assertNotNull(lastError);
        // The error is reported before the device is reported disconnected.
        assertTrue(events.indexOf("error") < events.indexOf("disconnected Living Room TV"));
        assertFalse(events.contains("connected Living Room TV"));
        assertNull(cast.getCurrentDeviceConnected());
        // The receiver gets nothing, not even the auth message.
        assertTrue(StandInReceiver.getReceivedMessages().isEmpty());
    }

    private void waitFor(BooleanSupplier done) {
        // On a timeout, the message lists every event recorded so far.
        StandInSession.waitFor(done, () -> "; events: " + events);
    }
}
