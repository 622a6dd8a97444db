package com.alvora.edu;

import static org.robolectric.Shadows.shadowOf;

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
    private String lastScript;
    private int callbacks;

    AppHost(Intent launch) {
        // Robolectric has no WebView provider: the device would report one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        webView = controller.get().getBridge().getWebView();
        idle();
    }

    /** Posts a message as the web layer does and returns what the bridge sends back meanwhile. */
    List<String> post(String json) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        return idle();
    }

    /** Calls a PEduFiles method as the web layer does and returns the bridge's reply to it. */
    JSONObject call(String method, String options) throws JSONException {
        String id = "c" + ++callbacks;
        for (String sent : post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"PEduFiles\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}")) {
            JSONObject reply = new JSONObject(sent);
            if (reply.getString("callbackId").equals(id)) return reply;
        }
        return null;
    }

    /** Android delivers an intent to the running singleTask activity. */
    List<String> deliver(Intent intent) {
        controller.newIntent(intent);
        return idle();
    }

    /** Runs every looper until all are idle; returns the JSON of each window.Capacitor.fromNative(...). */
    List<String> idle() {
        List<String> sent = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != null && script != lastScript) {
                    lastScript = script;
                    sent.add(script.substring(script.indexOf('(') + 1, script.length() - 1));
                }
            }
        } while (!ShadowLooper.getAllLoopers().stream().allMatch(l -> shadowOf(l).isIdle()));
        return sent;
    }
}
