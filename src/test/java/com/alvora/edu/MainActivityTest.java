package com.alvora.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBridgeWithThePlugin() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.alvora.edu");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        JSONObject reply = new AppHost(launch).call("getPendingFile", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("PEduFiles", reply.getString("pluginId"));
    }
}
