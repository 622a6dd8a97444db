/*
 * Turns a steps file into a session with the app. If the first line is an open or share step, it
 * becomes the launch intent; otherwise a launcher MAIN intent starts the app. Later lines are raw
 * bridge messages when they start with '{', download completions when they start with "complete ID
 * STATUS", and otherwise open or share steps delivered to the running app. Everything the bridge
 * sends back is printed.
 */
package com.alvora.edu;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start, with Robolectric as the device: `mvn -q test -Dtest=StartApp -Dsteps=FILE`.
 * Launches MainActivity, subscribes to the plugin's events as the web layer does, then runs FILE's
 * steps (see README) as they come and prints each reply and event that the bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        try (BufferedReader steps = Files.newBufferedReader(Paths.get(System.getProperty("steps")))) {
            String step = steps.readLine();
            // Only an open or share step on the first line launches with it; any other first line
            // is run in the loop instead.
            boolean fileFirst = step != null && step.matches("(open|share) .*");
            AppHost app = new AppHost(fileFirst
                ? fileIntent(step) : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            print(app.listen("E1", "fileOpened"));
            print(app.listen("E2", "downloadComplete"));
            // The first line is skipped here only when it launched the app; otherwise the loop
            // handles it like any other line.
            for (step = fileFirst ? steps.readLine() : step; step != null; step = steps.readLine()) {
                step = step.trim();
                String[] words = step.split(" +");
                if (step.startsWith("{")) {
                    print(app.post(step));
                } else if (words[0].equals("complete")) {
                    // Any word other than "successful" counts as failed, and a missing status word
                    // throws.
                    boolean successful = words[2].equals("successful");
                    print(app.complete(Long.parseLong(words[1]),
                        successful ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED));
                } else if (!step.isEmpty()) {
                    print(app.deliver(fileIntent(step)));
                }
            }
        }
    }

    /** `open PATH [TYPE]` gives ACTION_VIEW, `share PATH [TYPE]` ACTION_SEND, as another app would. */
    static Intent fileIntent(String step) {
        String[] words = step.split(" +");
        // Made absolute, so relative paths resolve against the working directory.
        Uri uri = Uri.fromFile(new File(words[1]).getAbsoluteFile());
        // Without TYPE the intent carries no type, leaving the plugin to work it out.
        String type = words.length > 2 ? words[2] : null;
        if (words[0].equals("share")) return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType(type);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    private static void print(List<String> sent) {
        sent.forEach(System.out::println);
    }
}
