/*
 * Tests that the launcher intent reaches MainActivity with PEduFiles loaded. It also tests that
 * setSystemBars applies one colour to both system bars and one light flag to both icon
 * appearances, and that invalid input leaves the bars unchanged. bars() reads that window state
 * into a single string for comparison.
 */
package com.alvora.edu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN));

    @Test
    public void launcherStartsTheBridgeWithThePlugin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.alvora.edu");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // A successful getPendingFile reply shows the plugin is registered on this bridge.
        JSONObject reply = new AppHost(launch).call("getPendingFile", "{}");
        assertEquals("PEduFiles true", reply.getString("pluginId") + " " + reply.getBoolean("success"));
    }

    /** Status colour, navigation colour, light status icons, light navigation icons. */
    private String bars() {
        Window window = app.controller.get().getWindow();
        WindowInsetsControllerCompat icons = new WindowInsetsControllerCompat(window, window.getDecorView());
        // Colours print as eight hex ARGB digits, so #112233 reads FF112233 with full alpha.
        return String.format("%08X %08X %b %b", window.getStatusBarColor(), window.getNavigationBarColor(),
            icons.isAppearanceLightStatusBars(), icons.isAppearanceLightNavigationBars());
    }

    @Test
    public void systemBarsFollowEachCall() throws Exception {
        app.call("setSystemBars", "{'color':'#112233','light':true}");
        // One colour goes to both bars, and light sets both icon flags.
        assertEquals("FF112233 FF112233 true true", bars());
        app.call("setSystemBars", "{'color':'#FFFFFF','light':false}");
        assertEquals("FFFFFFFF FFFFFFFF false false", bars());
    }

    @Test
    public void systemBarsRejectMissingFieldsAndBadColour() throws Exception {
        String before = bars();
        assertEquals("color and light are required",
            app.call("setSystemBars", "{'color':'#112233'}").getJSONObject("error").getString("message"));
        assertEquals("Invalid system bar color: blue-ish",
            app.call("setSystemBars", "{'color':'blue-ish','light':true}").getJSONObject("error").getString("message"));
        // Neither rejected call changed a bar.
        assertEquals(before, bars());
    }
}
