/*
 * Hosts the Capacitor bridge with the PEduFiles plugin and hands every intent the activity
 * receives to that plugin.
 */
package com.alvora.edu;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(PEduFilesPlugin.class);
        super.onCreate(savedInstanceState);
        PEduFilesPlugin.handleIntent(this, getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // true marks an intent that arrives while the app is running; the tests show this also
        // sends a fileOpened event.
        PEduFilesPlugin.handleIntent(this, intent, true);
    }
}
