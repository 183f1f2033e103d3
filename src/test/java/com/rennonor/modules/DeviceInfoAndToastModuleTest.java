/*
 * Runs one script through ScriptRun that calls DeviceInfoModule and ToastModule as JavaScript
 * does, then checks the printed lines: device_id against the device's ANDROID_ID, the name's
 * "robolectric " prefix, the SHORT and LONG constants, and one toast line per show.
 */
package com.rennonor.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import com.selrarel.android.sdk.StandInSession;
import example.MediaSessionRouting;
import example.ScriptRun;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DeviceInfoModule and ToastModule (jobs 13, 14), called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class DeviceInfoAndToastModuleTest {

    @Test
    public void deviceInfoGivesTheDevicesOwnIdAndToastsShowForTheirDuration() throws Exception {
        // PRINTED is static and keeps lines from earlier tests, so it is emptied before get(1)
        // below indexes into it.
        ScriptRun.PRINTED.clear();
        StandInSession.freePortBaseUrl();
        new ScriptRun().runScript(List.of(
                "DeviceInfoModule.getDeviceInfo",
                "ToastModule.SHORT",
                "ToastModule.LONG",
                "ToastModule.show [\"Saved\", 0]",
                "ToastModule.show [\"Downloaded\", 1]"));
        // Index 1 relies on the call itself being printed first and its resolve line second.
        String resolved = ScriptRun.PRINTED.get(1);
        assertTrue(resolved, resolved.startsWith("DeviceInfoModule.getDeviceInfo resolve "));
        // nextValue gives either a JSON object or a JSON string holding one; toString and a second
        // parse turn both into the same JSONObject.
        JSONObject info = new JSONObject(new org.json.JSONTokener(resolved.substring("DeviceInfoModule.getDeviceInfo resolve ".length())).nextValue().toString());
        String androidId = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(androidId, info.getString("device_id"));
        assertTrue(info.getString("device_name").startsWith("robolectric "));
        assertTrue(ScriptRun.PRINTED.contains("ToastModule.SHORT = 0"));
        assertTrue(ScriptRun.PRINTED.contains("ToastModule.LONG = 1"));
        // Duration 0 prints as SHORT and 1 as LONG, the same values the constants read above.
        assertTrue(ScriptRun.PRINTED.contains("toast Saved | SHORT"));
        assertTrue(ScriptRun.PRINTED.contains("toast Downloaded | LONG"));
    }
}
