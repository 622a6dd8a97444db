/*
 * Bridges a Capacitor web layer to Android for three jobs: recoloring the system bars, queuing
 * HTTPS downloads into the public Downloads folder, and importing a file the app was opened or
 * shared with. download validates arguments, asks for storage permission below Android 10, then
 * startDownload enqueues the request and records its id in downloadNames; the receiver registered
 * in load matches completion broadcasts against that map and emits downloadComplete. The static
 * handleIntent copies an incoming VIEW or SEND file into the cache, parks it in the static pending
 * slot for getPendingFile, and emits fileOpened through the static instance when the app is
 * running.
 */
package com.alvora.edu;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(
    name = "PEduFiles",
    permissions = @Permission(
        alias = "storage",
        strings = "android.permission.WRITE_EXTERNAL_STORAGE"
    )
)
public class PEduFilesPlugin extends Plugin {
    /**
     * Set in load and cleared in handleOnDestroy; it lets the static handleIntent reach a live
     * plugin's listeners, and is null before load or after destroy.
     */
    private static PEduFilesPlugin instance;
    /**
     * Holds the most recent import until getPendingFile reads it; each new import overwrites it
     * and reading clears it, so a file is handed over at most once.
     */
    private static JSObject pending;
    // Written on the plugin thread by download and read on the main thread by the receiver.
    private final Map<Long, String> downloadNames = new ConcurrentHashMap<>();
    /**
     * Kept so handleOnDestroy can unregister the same receiver object.
     */
    private BroadcastReceiver receiver;

    @PluginMethod
    public void setSystemBars(PluginCall call) {
        // Boolean is boxed so a missing "light" value shows up as null rather than false.
        String color = call.getString("color");
        Boolean light = call.getBoolean("light");
        if (color == null || light == null) {
            call.reject("color and light are required");
            return;
        }
        final int barColor;
        try {
            barColor = Color.parseColor(color);
        } catch (IllegalArgumentException err) {
            call.reject("Invalid system bar color: " + color);
            return;
        }
        // Window changes must run on the UI thread; the call is resolved right away without
        // waiting for them.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            window.setStatusBarColor(barColor);
            window.setNavigationBarColor(barColor);
            WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(
                window,
                window.getDecorView()
            );
            // true requests dark icons suited to a light bar color, false light icons.
            bars.setAppearanceLightStatusBars(light);
            bars.setAppearanceLightNavigationBars(light);
        });
        call.resolve();
    }

    @Override
    public void load() {
        instance = this;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Defaults to -1 when the extra is absent; enqueued ids below zero are never
                // stored, so such broadcasts stop at the null check.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // remove both finds the name and ensures each id is reported once; broadcasts for
                // downloads this plugin did not start find no entry and are ignored.
                String name = downloadNames.remove(id);
                if (name == null) return;
                boolean success = false;
                int reason = 0;
                DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // A null resource is allowed in try-with-resources, so a missing manager reaches
                // the else branch with reason -1.
                try (Cursor c = manager == null
                        ? null
                        : manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (c != null && c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        success = status == DownloadManager.STATUS_SUCCESSFUL;
                        if (!success) {
                            reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        }
                    } else {
                        // -1 marks a download row that could not be read, as opposed to a
                        // DownloadManager reason code.
                        reason = -1;
                    }
                } catch (Exception err) {
                    Log.e("StudelyxDownloads", "Could not read download result for " + id, err);
                    reason = -1;
                }

                JSObject result = new JSObject();
                result.put("id", id);
                result.put("success", success);
                result.put("name", name);
                // Example: a failed download yields {id, success: false, name, reason}; a
                // successful one carries no reason key.
                if (!success) result.put("reason", reason);
                notifyListeners("downloadComplete", result);
            }
        };
        // Exported so the system's download-complete broadcast, sent from outside the app, can
        // reach this receiver.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Unregistering throws if the receiver was never registered, for example when load did
            // not run.
            getContext().unregisterReceiver(receiver);
        } catch (Exception ignore) {
            // Failures while unregistering are ignored.
        }
        // Cleared only if it still points here, so a newer plugin instance keeps its reference.
        if (instance == this) instance = null;
    }

    @PluginMethod
    public void download(PluginCall call) {
        if (call.getString("url") == null || call.getString("name") == null) {
            call.reject("url and name are required");
            return;
        }
        // Below Android 10 writing into public Downloads needs WRITE_EXTERNAL_STORAGE; the call is
        // kept and resumed in storagePermissionCallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
            return;
        }
        startDownload(call);
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        // The grant state is checked again because the user may have refused.
        if (getPermissionState("storage") == PermissionState.GRANTED) startDownload(call);
        else call.reject("Storage permission was denied");
    }

    private void startDownload(PluginCall call) {
        try {
            String rawUrl = call.getString("url");
            // Sanitizing keeps the name a single path segment, e.g. "a/b.pdf" becomes "a_b.pdf",
            // so the file stays inside Downloads/Studelyx.
            String name = safeName(call.getString("name"));
            Uri source = Uri.parse(rawUrl);
            if (!"https".equalsIgnoreCase(source.getScheme()) || TextUtils.isEmpty(source.getHost())) {
                call.reject("Download URL must be a valid HTTPS URL");
                return;
            }
            String mime = call.getString("mime");
            if (mime == null || mime.isEmpty()) mime = guessMime(name);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setTitle(name);
            request.setDescription("Studelyx");
            request.setMimeType(mime);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Studelyx/" + name);

            DownloadManager manager =
                (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                call.reject("Android Download Manager is unavailable");
                return;
            }
            long id = manager.enqueue(request);
            if (id < 0) {
                call.reject("Android could not queue this download");
                return;
            }
            // Stored only after a valid id exists, so the receiver can name the file when
            // completion arrives.
            downloadNames.put(id, name);
            JSObject result = new JSObject();
            result.put("id", id);
            call.resolve(result);
        } catch (Exception err) {
            // Catches exceptions thrown while building or enqueuing the request and reports their
            // message.
            call.reject("Could not start the download: " + err.getMessage());
        }
    }

    @PluginMethod
    public void getPendingFile(PluginCall call) {
        JSObject result = new JSObject();
        if (pending != null) {
            result.put("file", pending);
            pending = null;
        }
        call.resolve(result);
    }

    /**
     * appRunning decides whether a live fileOpened event is sent; the imported file is also left
     * in pending for getPendingFile either way.
     */
    static void handleIntent(Context ctx, Intent intent, boolean appRunning) {
        if (intent == null) return;
        Uri uri = null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(action)) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) return;
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return;
        // file URIs that resolve into this app's own data directory are refused, so an intent
        // cannot make the app copy its private files.
        if ("file".equals(scheme) && isInAppDataDir(ctx, uri)) return;

        JSObject file = copyToCache(ctx, uri, intent.getType());
        if (file == null) return;
        pending = file;
        // Clear the intent's data and action once the file has been imported.
        intent.setData(null);
        // With null data and action MAIN, a second pass over the same intent matches neither
        // branch and imports nothing.
        intent.setAction(Intent.ACTION_MAIN);

        if (appRunning && instance != null) instance.notifyListeners("fileOpened", file);
    }

    private static JSObject copyToCache(Context ctx, Uri uri, String intentMime) {
        String displayName = null;
        // The query may return null or throw; the display name is then derived from the URI
        // instead.
        try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex);
            }
        } catch (Exception ignore) {
            // Metadata is optional; the name falls back to the URI below.
        }
        try {
            if (displayName == null || displayName.isEmpty()) displayName = uri.getLastPathSegment();
            if (displayName == null || displayName.isEmpty()) displayName = "file";
            String fileName = safeName(displayName);
            String mime = ctx.getContentResolver().getType(uri);
            if (mime == null || mime.isEmpty() || "application/octet-stream".equals(mime)) {
                mime = (intentMime == null || intentMime.isEmpty() || intentMime.contains("*"))
                    ? guessMime(fileName)
                    : intentMime;
            }
            File dir = new File(ctx.getCacheDir(), "incoming");
            // Each import empties the incoming folder, so only the latest copy survives and paths
            // returned earlier stop existing.
            if (!dir.exists()) dir.mkdirs();
            File[] previous = dir.listFiles();
            if (previous != null) {
                for (File old : previous) old.delete();
            }
            String extension = "";
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                // Keeps the dot plus letters and digits only, e.g. "notes.tar.gz" gives ".gz"; a
                // trailing dot as in "a." gives no extension.
                extension = fileName.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            }
            // The millisecond timestamp names the cached file and doubles as the id returned to
            // the web layer.
            String id = String.valueOf(System.currentTimeMillis());
            File out = new File(dir, id + extension);
            long copied = 0;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                    OutputStream os = new FileOutputStream(out)) {
                if (in == null) throw new IOException("No stream for " + uri);
                byte[] buffer = new byte[65536];
                // Copies 64 KiB at a time until read returns no more bytes, summing the bytes
                // written into copied for the size field.
                for (int read; (read = in.read(buffer)) > 0; copied += read) {
                    os.write(buffer, 0, read);
                }
            } catch (IOException err) {
                // A failed copy leaves no partial file behind.
                out.delete();
                // Rethrown so the outer catch logs it and the method returns null.
                throw err;
            }
            JSObject result = new JSObject();
            result.put("id", id);
            result.put("path", out.getAbsolutePath());
            result.put("name", fileName);
            result.put("mime", mime);
            result.put("size", copied);
            return result;
        } catch (Exception err) {
            Log.e("StudelyxFiles", "Could not import " + uri, err);
            return null;
        }
    }

    private static boolean isInAppDataDir(Context ctx, Uri uri) {
        String path = uri.getPath();
        // A file URI without a path is treated as inside the data directory and thus refused.
        if (path == null) return true;
        try {
            // Canonical paths resolve ".." segments and symlinks before comparing; the separator
            // check stops "/data/app_x2" matching a data dir "/data/app_x".
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(ctx.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException err) {
            return true;
        }
    }

    private static String safeName(String name) {
        if (name == null) name = "file";
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
        // and control characters with underscores, then trims; a blank result such as "   "
        // becomes "file".
        String clean = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return clean.isEmpty() ? "file" : clean;
    }

    private static String guessMime(String name) {
        // Only the text after the last dot is looked up, lowercased, e.g. "Report.PDF" checks
        // "pdf"; no dot or an unknown extension falls back to octet-stream.
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase()
            );
            if (guessed != null) return guessed;
        }
        return "application/octet-stream";
    }
}
