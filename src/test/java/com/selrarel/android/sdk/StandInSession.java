package com.selrarel.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.interfaces.SWSdkEvent;
import example.ScriptRun;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import standin.webservice.WebServiceStandIn;

/**
 * What the tests share: the web service stand-in in-process with the SDK started and a user signed in
 * (the Java API's tests; they need @ConscryptMode(OFF) since the JDK's TLS server of the stand-in fails
 * under Conscrypt), and a free port and the printed lines for the tests that run scripts (ScriptRun).
 */
public final class StandInSession {

    /** A script line: which of the stand-in's eight tracks are offline. */
    public static final String ALL_TRACKS = "OfflineModule.isTracksOffline [[1001,1002,1003,1004,1005,1006,1007,1008]]";

    private static WebServiceStandIn ws;

    /** For @BeforeClass: the stand-in on a free port. */
    public static void start() throws Exception {
        WebServiceStandIn.useTrustStore();
        ws = WebServiceStandIn.start(0);
    }

    /** For @AfterClass. */
    public static void stop() {
        ws.stop();
    }

    public static String baseUrl() {
        return ws.baseUrl();
    }

    /** SWSdk.initSdk against the stand-in, until it succeeds. */
    public static void initSdk() {
        final boolean[] ready = new boolean[1];
        SWSdk.getDefault().initSdk(RuntimeEnvironment.getApplication(), ws.baseUrl(), "fr", "FR", 1L, new SWSdkEvent() {
            public void success() { ready[0] = true; }
            public void error(SWError error) { }
        });
        waitFor(() -> ready[0]);
    }

    /** SWRequestFactory.login, until it answers: the user, or null if refused. */
    public static SWUser signIn(String login, String password) {
        final List<SWUser> user = new ArrayList<>();
        SWRequestFactory.login(login, password, (response, json, error, tag) -> user.add(response), "login");
        waitFor(() -> !user.isEmpty());
        return user.get(0);
    }

    /** Runs the main looper, with short real pauses for the network threads, until done. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> "");
    }

    /** The same, with what to tell if it times out. */
    public static void waitFor(BooleanSupplier done, Supplier<String> seen) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out" + seen.get());
    }

    /** A free port for the stand-in that ScriptRun starts (webservice.port); returns its base URL. */
    public static String freePortBaseUrl() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("webservice.port", String.valueOf(free.getLocalPort()));
            return "https://127.0.0.1:" + free.getLocalPort() + "/";
        }
    }

    /** The index of the first printed line that starts so, or -1. */
    public static int line(String start) {
        for (int i = 0; i < ScriptRun.PRINTED.size(); i++) {
            if (ScriptRun.PRINTED.get(i).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean printed(String start) {
        return line(start) >= 0;
    }

    /** The last answer to a call printed so far. */
    public static String last(String call) {
        String answer = null;
        for (String printedLine : ScriptRun.PRINTED) {
            if (printedLine.startsWith(call + " resolve ")) {
                answer = printedLine.substring(call.length() + 9);
            }
        }
        return answer;
    }
}
