/*
 * Runs MainActivity under Robolectric and plays both the device and the web layer around it. It
 * posts bridge messages through the androidBridge JavaScript interface, delivers intents and fakes
 * the DownloadManager finishing a download. Every action ends in idle, which drains the loopers
 * and collects each payload the bridge evaluates in the WebView. lastScript carries over between
 * calls, so each script is reported only once. callbacks numbers the ids of call.
 */
package com.alvora.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The device's and the web layer's part around a running MainActivity, for StartApp and the tests. */
class AppHost {
    final ActivityController<MainActivity> controller;
    final WebView webView;
    /**
     * Compared by identity in idle, so a script equal to the last one but built anew still counts
     * as new.
     */
    private String lastScript;
    /**
     * Gives call the ids c1, c2, ..., which stay apart from the E1 and E2 listener ids the tests
     * use.
     */
    private int callbacks;

    AppHost(Intent launch) {
        // Robolectric has no WebView provider: the device would report one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so MainActivity.onCreate has already passed
        // launch to the plugin.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        webView = controller.get().getBridge().getWebView();
        // Drains start-up work, so its output is not returned by the first later call.
        idle();
    }

    /** Posts a message as the web layer does and returns what the bridge sends back meanwhile. */
    List<String> post(String json) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        return idle();
    }

    private static String message(String callbackId, String method, String options) {
        return "{'callbackId':'" + callbackId + "','pluginId':'PEduFiles','methodName':'" + method + "','options':" + options + "}";
    }

    /** Subscribes to a plugin event as the web layer does; the events come back on callbackId. */
    List<String> listen(String callbackId, String event) {
        return post(message(callbackId, "addListener", "{'eventName':'" + event + "'}"));
    }

    /** Calls a PEduFiles method and returns the bridge's reply. */
    JSONObject call(String method, String options) throws JSONException {
        // Takes the reply to be the first script sent; the third call, for example, uses id c3.
        return new JSONObject(post(message("c" + ++callbacks, method, options)).get(0));
    }

    /** Android delivers an intent to the running singleTask activity. */
    List<String> deliver(Intent intent) {
        controller.newIntent(intent);
        return idle();
    }

    /** The system DownloadManager finishes queued download id with status and broadcasts its end. */
    List<String> complete(long id, int status) {
        DownloadManager manager = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // A removed download has no request left, so only the broadcast goes out; DownloadTest
        // relies on this for reason -1.
        if (request != null) shadowOf(request).setStatus(status);
        controller.get().sendBroadcast(
            new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return idle();
    }

    /** Idles every looper; returns the JSON of each window.Capacitor.fromNative(...) sent meanwhile. */
    List<String> idle() {
        List<String> sent = new ArrayList<>();
        Looper main = Looper.getMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Background loopers run first, so work they post to the main looper is handled in the
            // loop below.
            if (looper != main) shadowOf(looper).idle();
        }
        while (!shadowOf(main).isIdle()) {
            // Runs one task at a time because getLastEvaluatedJavascript keeps only the latest
            // script.
            shadowOf(main).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript) {
                lastScript = script;
                // Keeps the argument of fromNative(...): the text after the first '(' up to, but
                // not including, the final ')'.
                sent.add(script.substring(script.indexOf('(') + 1, script.length() - 1));
            }
        }
        return sent;
    }
}
