/*
 * Calls SDKModule's sign-in methods as script lines through ScriptRun against the local web
 * service, then reads ScriptRun.PRINTED for resolve, reject and event lines. token builds a
 * three-part token whose middle part is Base64 JSON carrying the id, login, exp in seconds and a
 * subscription expiry date; loginOf reads the login back out of a printed token. Each test starts
 * with an empty log and shares one base URL, found the first time setup runs.
 */
package com.selrarel.android.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.StandInSession;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** SDKModule's sign-in jobs (1 to 4), called as JavaScript calls them, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class SDKModuleTest {

    static final String ALICE_ID = "5ab8bb1b-fa16-4fb4-9a6f-c94df3d57914";
    static final String BOB_ID = "72183f2a-e5c9-4dc0-89ce-4dbc3139225b";
    static final String CAROL_ID = "57c731c8-2098-4aec-abd9-fed7ebe457f2";

    /** One port for the class: a second initSdk keeps the first one's URL. */
    private static String url;

    // Runs before each test; the URL is found only once, so every initSdk in the class points at
    // the same port.
    @Before
    public void freePort() throws Exception {
        ScriptRun.PRINTED.clear();
        if (url == null) {
            url = StandInSession.freePortBaseUrl();
        }
    }

    private String init() {
        // Builds the initSdk step with language fr, territory FR and project 1.
        return "SDKModule.initSdk [\"" + url + "\",\"fr\",\"FR\",1]";
    }

    static String line(String start) {
        // Returns the first log line with that prefix, or null if there is none.
        return ScriptRun.PRINTED.stream().filter(l -> l.startsWith(start)).findFirst().orElse(null);
    }

    /** A token shaped as the service's (the SDK reads only its payload), ending in the given seconds. */
    static String token(String login, String id, long seconds, String subscriptionEnd) throws Exception {
        // exp is the current Unix time in seconds plus the given offset, so 3600 means one hour
        // from now.
        String payload = new JSONObject().put("id", id).put("login", login)
                .put("exp", System.currentTimeMillis() / 1000 + seconds)
                .put("subscription", new JSONObject().put("expiryDate", subscriptionEnd)).toString();
        // The header part is fixed and the signature is the literal "sig"; the payload uses
        // standard Base64, which loginOf decodes the same way.
        return "eyJhbGciOiJIUzI1NiJ9." + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    static String loginOf(String resolvedToken) throws Exception {
        // Promise results print as JSON strings, so the quotes are removed before splitting on
        // dots and taking the middle part.
        String payload = resolvedToken.replace("\"", "").split("\\.")[1];
        return new JSONObject(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8)).getString("login");
    }

    @Test
    public void initSdkThenSignInByTokenWaitingForItAndByPasswordWithProjectTerritoryAndLanguage() throws Exception {
        // Resetting the shared flag makes loginByToken wait for this test's own initSdk.
        SWRequestFactory.setSdkInitialized(false);
        String bob = token("bob", BOB_ID, 3600, "2031-06-30T23:59:59.000Z");
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The verbose flag together with the redirected stderr captures the service's request
        // lines, such as "POST ... -> 200", checked at the end.
        System.setProperty("webservice.verbose", "true");
        System.setErr(new PrintStream(requests, true, StandardCharsets.UTF_8));
        try {
            new ScriptRun().runScript(List.of(
                    "SDKModule.initSdk [\"\",\"fr\",\"FR\",1]",
                    "SDKModule.loginByToken [\"" + bob + "\",null]",
                    init(),
                    "SDKModule.login [\"alice\",\"wrong\"]",
                    "wait 1000",
                    "SDKModule.login [\"alice\",\"alice-pass\"]",
                    "wait 1000",
                    "SDKModule.changeProject [\"BE\",2]",
                    "SDKModule.setLanguage [\"nl\"]",
                    "SDKModule.login [\"bob\",\"bob-pass\"]",
                    "wait 1000",
                    "SDKModule.loginByToken [\"notatoken\",null]"));
        } finally {
            // Restored in the finally, so a failing script does not leave stderr redirected for
            // later tests.
            System.setErr(err);
            System.clearProperty("webservice.verbose");
        }
        // Index 0 is the echo of the first step, and index 1 is its result: the empty URL is
        // rejected.
        assertEquals("SDKModule.initSdk reject 10001 At least one parameter is null or empty", ScriptRun.PRINTED.get(1));
        // loginByToken settles only once initSdk has set the SDK up
        assertEquals("> " + init(), ScriptRun.PRINTED.get(3));
        assertEquals("SDKModule.loginByToken resolve \"" + bob + "\"", line("SDKModule.loginByToken"));
        assertTrue(ScriptRun.PRINTED.contains("SDKModule.initSdk resolve true"));
        assertEquals("SDKModule.login reject 401 Wrong login or password", line("SDKModule.login reject"));
        JSONObject alice = new JSONObject(line("SDKModule.login resolve ").substring("SDKModule.login resolve ".length()));
        assertEquals("alice", loginOf(alice.getString("access_token")));
        assertTrue(alice.getString("refresh_token").startsWith("ey"));
        assertTrue(ScriptRun.PRINTED.contains("SDKModule.loginByToken reject 10001 At least one parameter is null or empty"));
        String sent = requests.toString(StandardCharsets.UTF_8);
        // The first password sign-in goes to project 1 with FR and fr; after changeProject and
        // setLanguage, bob's sign-in goes to project 2 with BE and nl.
        assertTrue(sent, sent.contains("POST /projects/1/login?territory=FR&language=fr -> 200"));
        assertTrue(sent, sent.contains("POST /projects/2/login?territory=BE&language=nl -> 200"));
    }

    @Test
    public void loginOfflineKeepsTheSubscriptionCheckAndLogoutSignsOut() throws Exception {
        // carol's token is valid for an hour, but its subscription end date has already passed.
        String carol = token("carol", CAROL_ID, 3600, "2024-01-31T23:59:59.000Z");
        new ScriptRun().runScript(List.of(
                init(),
                "SDKModule.login [\"carol\",\"carol-pass\"]",
                "wait 1000",
                "network off",
                "SDKModule.loginOffline",
                "network on",
                "SDKModule.login [\"bob\",\"bob-pass\"]",
                "wait 1000",
                "network off",
                "SDKModule.loginOffline",
                "SDKModule.logout",
                "DownloadModule.setOfflineTracklist [302, true]",
                "network on",
                "SDKModule.loginByToken [\"" + carol + "\",null]",
                "network off",
                "SDKModule.loginOffline"));
        // The three loginOffline results follow the script's order: after carol's sign-in, after
        // bob's, and after carol's token.
        List<String> offline = ScriptRun.PRINTED.stream().filter(l -> l.startsWith("SDKModule.loginOffline")).toList();
        assertEquals("SDKModule.loginOffline reject 10010 Subscription expired", offline.get(0));
        // The second password sign-in to resolve is bob's; its access token is what loginOffline
        // must return.
        String bob = new JSONObject(ScriptRun.PRINTED.stream().filter(l -> l.startsWith("SDKModule.login resolve ")).toList().get(1)
                .substring("SDKModule.login resolve ".length())).getString("access_token");
        assertEquals("SDKModule.loginOffline resolve \"" + bob + "\"", offline.get(1));
        // After logout, the offline tracklist request is rejected with code 10007.
        assertTrue(line("DownloadModule.setOfflineTracklist").startsWith("DownloadModule.setOfflineTracklist reject 10007 "));
        // a token's subscription counts as the password sign-in's does
        assertEquals("SDKModule.loginOffline reject 10010 Subscription expired", offline.get(2));
        // the token has an hour left
        long left = SWOfflineManager.getDefault().getCurrentUser().expires_in;
        // expires_in comes from the token's one-hour exp; the lower bound allows for the time the
        // script took.
        assertTrue(String.valueOf(left), left > 3500 && left <= 3600);
    }

    @Test
    public void simSignInWithTheSimsIccidOrTheFixedOne() throws Exception {
        // Without a SIM, both variants reject with 10011. With a SIM, processSimpleAuth signs in
        // by its ICCID and the FakeICCID variant by a fixed one, and the two resolve to different
        // logins; an ICCID the service does not know gets 401.
        new ScriptRun().runScript(List.of(
                init(),
                "sim absent",
                "SDKModule.processSimpleAuth [\"1\"]",
                "SDKModule.processSimpleAuthFakeICCID [\"1\"]",
                "sim 8933150319000000001",
                "SDKModule.processSimpleAuth [\"1\"]",
                "wait 1000",
                "SDKModule.processSimpleAuthFakeICCID [\"1\"]",
                "wait 1000",
                "sim 8933150319999999999",
                "SDKModule.processSimpleAuth [\"1\"]",
                "wait 1000"));
        List<String> sim = ScriptRun.PRINTED.stream().filter(l -> l.startsWith("SDKModule.processSimpleAuth")).toList();
        assertEquals("SDKModule.processSimpleAuth reject 10011 No sim card", sim.get(0));
        assertEquals("SDKModule.processSimpleAuthFakeICCID reject 10011 No sim card", sim.get(1));
        assertEquals("alice", loginOf(sim.get(2).substring("SDKModule.processSimpleAuth resolve ".length())));
        assertEquals("bob", loginOf(sim.get(3).substring("SDKModule.processSimpleAuthFakeICCID resolve ".length())));
        assertEquals("SDKModule.processSimpleAuth reject 401 Unknown ICCID", sim.get(4));

        // a SIM the app may not read (no phone-state permission, or no carrier privileges from Android 10)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        ScriptRun.PRINTED.clear();
        new ScriptRun().runScript(List.of("SDKModule.processSimpleAuth [\"1\"]"));
        String denied = line("SDKModule.processSimpleAuth ");
        // The exception reaches the promise as a rejection whose code is the exception's class
        // name.
        assertTrue(String.valueOf(denied), denied != null && denied.startsWith("SDKModule.processSimpleAuth reject java.lang.SecurityException "));
    }

    @Test
    public void refreshStoresAndSendsNewTokensAndARefusedRefreshEndsInTokenFailed() throws Exception {
        // The service issues tokens lasting 6 seconds, so a refresh falls within the 5 second
        // wait.
        System.setProperty("webservice.tokenSeconds", "6");
        try {
            new ScriptRun().runScript(List.of(
                    init(),
                    "SDKModule.login [\"alice\",\"alice-pass\"]",
                    "wait 5000",
                    "network off",
                    "SDKModule.loginOffline",
                    "network on"));
            // bob's stored token, 8 s to go, with a refresh token the service refuses
            String bob = token("bob", BOB_ID, 8, "2031-06-30T23:59:59.000Z");
            new ScriptRun().runScript(List.of(
                    "SDKModule.loginByToken [\"" + bob + "\",\"revoked\"]",
                    "wait 10000"));
        } finally {
            System.clearProperty("webservice.tokenSeconds");
        }
        JSONObject login = new JSONObject(line("SDKModule.login resolve ").substring("SDKModule.login resolve ".length()));
        // the latest refresh before loginOffline
        List<String> before = ScriptRun.PRINTED.subList(0, ScriptRun.PRINTED.indexOf("> SDKModule.loginOffline"));
        // Keeps the last matching event, which is the newest refresh.
        String updated = before.stream().filter(l -> l.startsWith("event REFRESH_TOKEN ")).reduce((a, b) -> b).orElseThrow();
        assertTrue(updated, updated.endsWith("\"state\":\"TOKEN_UPDATED\"}"));
        JSONObject refreshed = new JSONObject(updated.substring("event REFRESH_TOKEN ".length()));
        assertNotEquals(login.getString("access_token"), refreshed.getString("access_token"));
        assertNotEquals(login.getString("refresh_token"), refreshed.getString("refresh_token"));
        // the refreshed token is the stored user's
        assertEquals("SDKModule.loginOffline resolve \"" + refreshed.getString("access_token") + "\"", line("SDKModule.loginOffline"));
        int failed = ScriptRun.PRINTED.indexOf("event REFRESH_TOKEN {\"content\":\"TOKEN_FAILED\",\"state\":\"TOKEN_FAILED\"}");
        // TOKEN_FAILED must be printed after the "wait 10000" echo, that is, during the wait, once
        // the token has run out.
        assertTrue(ScriptRun.PRINTED.toString(), failed > ScriptRun.PRINTED.indexOf("> wait 10000"));
    }

    @Test
    public void aTokenThatEndsBeforeItIsScheduledIsStillRefreshed() throws Exception {
        // Negative seconds make each issued token already expired by the device's clock; the
        // refresh must still happen and report TOKEN_UPDATED.
        System.setProperty("webservice.tokenSeconds", "-4"); // the device's clock runs ahead of the service's
        try {
            new ScriptRun().runScript(List.of(init(), "SDKModule.login [\"alice\",\"alice-pass\"]", "wait 5000"));
        } finally {
            System.clearProperty("webservice.tokenSeconds");
        }
        String updated = line("event REFRESH_TOKEN ");
        assertTrue(ScriptRun.PRINTED.toString(), updated != null && updated.endsWith("\"state\":\"TOKEN_UPDATED\"}"));
    }

    @Test
    public void anOfflineTrackPlayedWithAnExpiredSubscriptionSendsSubscriptionExpiredOnceAndDoesNotPlay() throws Exception {
        // This token has an hour left, but its subscription end date has already passed.
        String alice = token("alice", ALICE_ID, 3600, "2024-01-31T23:59:59.000Z");
        new ScriptRun().runScript(List.of(
                init(),
                "network wifi",
                "SDKModule.login [\"alice\",\"alice-pass\"]",
                "wait 1000",
                "DownloadModule.setOfflineAlbum [101]",
                "wait 6000",
                "network off",
                "PlayerModule.playTrack [1001, null, false]",
                "wait 1000",
                "PlayerModule.stop",
                "SDKModule.loginByToken [\"" + alice + "\",null]",
                "PlayerModule.playTrack [1002, null, false]",
                "wait 1000"));
        assertTrue(ScriptRun.PRINTED.contains("event DOWNLOAD_CONTENT {\"album_id\":101,\"state\":\"DOWNLOAD_CONTENT_FINISHED\"}"));
        // Only the log from the stop step onward is examined.
        List<String> stopped = ScriptRun.PRINTED.subList(ScriptRun.PRINTED.indexOf("> PlayerModule.stop"), ScriptRun.PRINTED.size());
        // alice's own subscription (to 2030) plays the offline copy; the token's expired one does not
        assertTrue(ScriptRun.PRINTED.indexOf("event TRACK_WILL_START_PLAYING {\"state\":\"TRACK_WILL_START_PLAYING\"}")
                < ScriptRun.PRINTED.indexOf("> PlayerModule.stop"));
        // Apart from stopped-state events, exactly one event follows the stop, and it is not a
        // track start.
        assertEquals(List.of("event SUBSCRIPTION {\"content\":\"SUBSCRIPTION_EXPIRED\",\"state\":\"SUBSCRIPTION_EXPIRED\"}"),
                stopped.stream().filter(l -> l.startsWith("event ") && !l.contains("PLAYER_STATE_IS_STOPPED")).toList());
    }
}
