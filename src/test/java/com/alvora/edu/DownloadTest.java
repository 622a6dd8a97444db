/*
 * Tests the download method end to end. Each call queues a DownloadManager request, which
 * request() flattens into one string for comparison. complete() plays the system finishing the
 * download and returns the downloadComplete event the plugin then sends. JUnit builds a fresh
 * AppHost for every test, and each test first subscribes on E2.
 */
package com.alvora.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN));
    private final DownloadManager manager =
        (DownloadManager) app.controller.get().getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void subscribe() {
        app.listen("E2", "downloadComplete");
    }

    private long download(String name, String mime) throws Exception {
        // mime is spliced in raw: the Java null becomes a JSON null, and quoted text becomes a
        // JSON string.
        String options = "{'url':'https://example.org/f','name':'" + name + "','mime':" + mime + "}";
        return app.call("download", options).getJSONObject("data").getLong("id");
    }

    private String request(long id) {
        ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // Joins URI, title, description, MIME type, notification visibility and the destination
        // path after Download/, separated by spaces.
        return request.getUri() + " " + request.getTitle() + " " + request.getDescription() + " "
            + request.getMimeType() + " " + request.getNotificationVisibility() + " "
            + request.getDestination().getPath().replaceAll(".*/Download/", "");
    }

    /** Completes download id with status and returns the downloadComplete event's data, or null. */
    private JSONObject complete(long id, int status) throws Exception {
        List<String> sent = app.complete(id, status);
        return sent.isEmpty() ? null : new JSONObject(sent.get(0)).getJSONObject("data");
    }

    @Test
    public void downloadQueuesNamedTypedRequestIntoStudelyxFolder() throws Exception {
        // '/' and ':' in the name become '_' and the name keeps its case. Title and description
        // are both Studelyx, and visibility 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED. The file
        // goes to Download/Studelyx.
        assertEquals("https://example.org/f week_1_notes.PDF Studelyx application/pdf 1 Studelyx/week_1_notes.PDF",
            request(download("week/1:notes.PDF", null)));
        // An explicit mime wins even over a .pdf extension; with neither a mime nor an extension
        // the type falls back to application/octet-stream.
        assertTrue(request(download("a.pdf", "'text/plain'")).contains(" text/plain "));
        assertTrue(request(download("b", null)).contains(" application/octet-stream "));
    }

    @Test
    public void completionIsReportedOnceForOwnDownloads() throws Exception {
        long id = download("a.txt", null);
        assertEquals("{\"id\":" + id + ",\"success\":true,\"name\":\"a.txt\"}",
            complete(id, DownloadManager.STATUS_SUCCESSFUL).toString());
        // A second broadcast for the same id brings no event.
        assertEquals(null, complete(id, DownloadManager.STATUS_SUCCESSFUL));
    }

    @Test
    public void invalidCallsAreRejected() throws Exception {
        String[][] cases = {
            {"{'url':'http://example.org/a.pdf','name':'a.pdf'}", "Download URL must be a valid HTTPS URL"},
            {"{'url':'https:///a.pdf','name':'a.pdf'}", "Download URL must be a valid HTTPS URL"},
            {"{'url':'https://example.org/a.pdf'}", "url and name are required"},
        };
        for (String[] c : cases) {
            // c[0] also serves as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], app.call("download", c[0]).getJSONObject("error").getString("message"));
        }
        // None of the rejected calls reached DownloadManager.
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void failureCarriesReasonAndMinusOneWhenRowIsGone() throws Exception {
        long failed = download("a", null);
        // A failed download carries its reason column, which is 0 here because complete sets only
        // the status.
        assertEquals("{\"id\":" + failed + ",\"success\":false,\"name\":\"a\",\"reason\":0}",
            complete(failed, DownloadManager.STATUS_FAILED).toString());
        long removed = download("b", null);
        // Removing the row before the broadcast leaves nothing to query, so reason falls back to
        // -1 and success is false.
        manager.remove(removed);
        assertEquals(-1, complete(removed, DownloadManager.STATUS_FAILED).getInt("reason"));
    }
}
