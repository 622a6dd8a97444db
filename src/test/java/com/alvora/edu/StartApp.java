package com.alvora.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start, with Robolectric as the device: `mvn -q test -Dtest=StartApp -Dsteps=FILE`.
 * Launches MainActivity, subscribes to the plugin's events as the web layer does, then runs FILE's
 * steps (see README) and prints each reply and event that the bridge sends to the web layer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps")));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!steps.isEmpty() && steps.get(0).matches("(open|share) .*")) launch = fileIntent(steps.remove(0));
        AppHost app = new AppHost(launch);
        print(app.post(listen("E1", "fileOpened")));
        print(app.post(listen("E2", "downloadComplete")));
        for (String step : steps) {
            step = step.trim();
            if (step.startsWith("{")) print(app.post(step));
            else if (step.startsWith("complete ")) print(complete(app, step.split(" +")));
            else if (!step.isEmpty()) print(app.deliver(fileIntent(step)));
        }
    }

    static String listen(String callbackId, String event) {
        return "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"PEduFiles\",\"methodName\":\"addListener\","
            + "\"options\":{\"eventName\":\"" + event + "\"}}";
    }

    /** `open PATH [TYPE]` gives ACTION_VIEW, `share PATH [TYPE]` ACTION_SEND, as another app would. */
    static Intent fileIntent(String step) {
        String[] words = step.trim().split(" +");
        Uri uri = Uri.fromFile(new File(words[1]).getAbsoluteFile());
        String type = words.length > 2 ? words[2] : null;
        if (words[0].equals("share")) return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType(type);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    /** `complete ID successful|failed`: the system DownloadManager finishes a queued download. */
    static List<String> complete(AppHost app, String[] words) {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = Long.parseLong(words[1]);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        if (request != null) {
            shadowOf(request).setStatus(
                words[2].equals("successful") ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return app.idle();
    }

    private static void print(List<String> sent) {
        sent.forEach(System.out::println);
    }
}
