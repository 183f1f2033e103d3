/*
 * Runs one ScriptRun script that initialises the SDK against the base URL from
 * StandInSession.freePortBaseUrl, logs in with a wrong and then the right password, and plays
 * track 1001. It then checks the printed lines for each promise outcome, a playing time update and
 * the media notification with its buttons.
 */
package com.selrarel.android.sdk.modules;

import static com.selrarel.android.sdk.StandInSession.printed;
import static org.junit.Assert.assertTrue;

import com.selrarel.android.sdk.StandInSession;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the package's modules, called as JavaScript calls them, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class SDKPackageTest {

    @Test
    public void initialisesSignsInAndPlaysATrackWithItsNotification() throws Exception {
        String base = StandInSession.freePortBaseUrl();
        // PRINTED is a static list shared across runs, so it is cleared before this script starts.
        ScriptRun.PRINTED.clear();
        new ScriptRun().runScript(List.of(
                "SDKModule.initSdk [\"" + base + "\",\"fr\",\"FR\",1]",
                "SDKModule.login [\"alice\",\"wrong\"]",
                "wait 1000",
                "SDKModule.login [\"alice\",\"alice-pass\"]",
                "wait 1000",
                "PlayerModule.playTrack [1001, null, false]",
                "wait 1500"));
        assertTrue(printed("SDKModule.initSdk resolve true"));
        assertTrue(printed("SDKModule.login reject 401"));
        assertTrue(printed("SDKModule.login resolve {\"access_token\":\"ey"));
        // After the 1500 ms wait, the expected update is one second into a three-second track,
        // still playing.
        assertTrue(printed("event TIME_UPDATE {\"content\":{\"currentTime\":1,\"totalTime\":3},\"state\":\"PLAYER_STATE_IS_PLAYING\"}"));
        assertTrue(printed("notification Lighthouse Keeper | Marla Quinn | previous, Pause, next"));
    }
}
