/*
 * Tests how outside files reach the web layer. An open or share intent makes the plugin copy the
 * file into cache/incoming and keep it as the single pending file. getPendingFile hands that file
 * out only once. When the app is already running, the plugin also sends the file as a fileOpened
 * event. file() writes real files in a temporary folder for file URIs. share() delivers a send
 * intent and reads the result back through getPendingFile.
 */
package com.alvora.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IncomingFileTest {
    /**
     * Deleted after each test, so files written by file() do not carry over.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final AppHost app = new AppHost(new Intent(Intent.ACTION_MAIN));

    private File file(String name, String text) throws Exception {
        return Files.writeString(folder.getRoot().toPath().resolve(name), text).toFile();
    }

    private static JSONObject pending(AppHost app) throws Exception {
        return app.call("getPendingFile", "{}").getJSONObject("data");
    }

    /** Shares a URI with the running app and returns the file that getPendingFile then hands out. */
    private JSONObject share(Uri uri, String type) throws Exception {
        app.deliver(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType(type));
        // optJSONObject returns null when nothing was imported; the refusal test relies on that.
        return pending(app).optJSONObject("file");
    }

    @Test
    public void fileOpenedAtLaunchIsHandedOutOnce() throws Exception {
        AppHost launched = new AppHost(StartApp.fileIntent("open " + file("Report.PDF", "%PDF-1")));
        JSONObject file = pending(launched).getJSONObject("file");
        // The MIME type follows the .PDF extension regardless of case, and the size is the 6 bytes
        // of "%PDF-1".
        assertEquals("Report.PDF application/pdf 6",
            file.getString("name") + " " + file.getString("mime") + " " + file.getLong("size"));
        File copy = new File(file.getString("path"));
        // The copy sits in the app's cache under incoming, not at the source path.
        assertEquals(new File(launched.controller.get().getCacheDir(), "incoming"), copy.getParentFile());
        assertEquals("%PDF-1", Files.readString(copy.toPath()));
        // After the import, the activity's intent has been replaced by a plain MAIN one.
        assertEquals(Intent.ACTION_MAIN, launched.controller.get().getIntent().getAction());
        // Handed out only once: the second getPendingFile returns empty data.
        assertEquals(0, pending(launched).length());
        launched.listen("E1", "fileOpened");
        // As at a start: imported, but no event.
        PEduFilesPlugin.handleIntent(launched.controller.get(), StartApp.fileIntent("open " + file("b.txt", "b")), false);
        // With false no event goes out even though E1 is listening, yet the file still becomes
        // pending.
        assertEquals(0, launched.idle().size());
        assertEquals("b.txt", pending(launched).getJSONObject("file").getString("name"));
    }

    @Test
    public void fileSharedWhileRunningIsSentAsEvent() throws Exception {
        app.listen("E1", "fileOpened");
        JSONObject event = new JSONObject(app.deliver(StartApp.fileIntent("share " + file("notes.txt", "hello"))).get(0));
        assertEquals("E1", event.getString("callbackId"));
        assertEquals("notes.txt", event.getJSONObject("data").getString("name"));
        assertEquals(event.getJSONObject("data").toString(), pending(app).getJSONObject("file").toString());
    }

    @Test
    public void newerImportReplacesUnreadOneAndItsCopy() throws Exception {
        app.deliver(StartApp.fileIntent("open " + file("a.txt", "a")));
        // The share drops a.txt's unread copy, so only b.txt's copy is left in the folder.
        File kept = new File(share(Uri.fromFile(file("b.txt", "b")), null).getString("path"));
        assertArrayEquals(new File[] {kept}, kept.getParentFile().listFiles());
    }

    @Test
    public void nameMimeAndExtensionComeFromProviderElseUriAndIntent() throws Exception {
        // A provider that answers the name and type given in the URI's query.
        ShadowContentResolver.registerProviderInternal("docs", new ContentProvider() {
            public boolean onCreate() { return true; }
            // Returns only DISPLAY_NAME, taken from the name query parameter, which is null when
            // absent.
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[] {uri.getQueryParameter("name")});
                return cursor;
            }
            public String getType(Uri uri) { return uri.getQueryParameter("type"); }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        String[][] cases = {
            // URI, intent type, name, MIME, extension of the copy
            {"content://docs/1?name=a%3Ab*c.md&type=text/markdown", "text/plain", "a_b_c.md", "text/markdown", ".md"},
            {"content://docs/Lecture.PDF", "*/*", "Lecture.PDF", "application/pdf", ".PDF"},
            {"content://docs/scan?type=application/octet-stream", "image/png", "scan", "image/png", ""},
            {"content://docs/2?name=notes.", null, "notes.", "application/octet-stream", ""},
            {"content://docs/3?name=slides.p-d%20f", null, "slides.p-d f", "application/octet-stream", ".pdf"},
        };
        for (String[] c : cases) {
            Uri uri = Uri.parse(c[0]);
            // The content the plugin copies: three zero bytes.
            shadowOf(app.controller.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[3]));
            JSONObject file = share(uri, c[1]);
            // The copy is named by the file's id plus the expected extension; c[0] is the
            // assertion message.
            assertEquals(c[0], c[2] + " " + c[3] + " " + file.getString("id") + c[4], file.getString("name") + " "
                + file.getString("mime") + " " + new File(file.getString("path")).getName());
        }
    }

    @Test
    public void appDataAndUnreadableFilesImportNothing() throws Exception {
        // Empties the pending slot first, so each null below comes from a refused share.
        pending(app);
        File secret = new File(app.controller.get().getFilesDir(), "secret.txt");
        Files.writeString(secret.toPath(), "private");
        // A file in the app's own files directory is refused.
        assertEquals(null, share(Uri.fromFile(secret), null));
        // A path with ".." segments that climbs out of the temporary folder back to the same
        // private file; this is refused too.
        String outside = folder.getRoot().toPath().relativize(secret.toPath()).toString();
        assertEquals(null, share(Uri.fromFile(new File(folder.getRoot(), outside)), null));
        // A file that does not exist imports nothing.
        assertEquals(null, share(Uri.fromFile(new File(folder.getRoot(), "missing.txt")), null));
    }
}
