package com.milavan.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Bridges Android share intents into the WebView. Shared content URIs are
 * copied into cacheDir/incoming and a small manifest is kept; JS pulls it
 * through take().
 */
@CapacitorPlugin(name = "IncomingShare")
public class IncomingSharePlugin extends Plugin {

    private static final int MAX_FILES = 10;
    private static final long MAX_BYTES = 25L * 1024 * 1024; // hard cap per file

    private JSObject pending;
    // One worker takes the shares in arrival order, so a batch never clears files that another
    // batch is still writing, and the newest share's manifest is the one left pending.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Resolve the shared URIs to readable local files + gather any text. */
    private void handleShared(List<Uri> uris, String text) {
        Context ctx = getContext();
        File dir = new File(ctx.getCacheDir(), "incoming");
        // Fresh batch only: clear files left from an earlier share.
        deleteChildren(dir);
        dir.mkdirs();

        JSONArray files = new JSArray();
        int taken = 0;
        for (Uri uri : uris) {
            // Only successful copies count toward MAX_FILES, so skipped or failed URIs do not use
            // up a slot.
            if (taken >= MAX_FILES) break;
            JSObject entry = copy(uri, dir);
            if (entry != null) {
                files.put(entry);
                taken++;
            }
        }

        JSObject manifest = new JSObject();
        if (text != null && !text.trim().isEmpty()) {
            manifest.put("text", text.trim());
        }
        manifest.put("files", files);

        // handleShared runs on a worker thread while take() runs on a plugin call, so pending is
        // swapped under the same lock. A newer share replaces an unread one.
        synchronized (this) {
            pending = manifest;
        }
        // Listeners only get a signal; the manifest itself is read through take().
        notifyListeners("received", new JSObject(), true);
    }

    private JSObject copy(Uri uri, File dir) {
        String scheme = uri.getScheme();
        // Only content URIs are copied. Any other scheme is dropped without an entry.
        if (!"content".equals(scheme)) return null;
        ContentResolver resolver = getContext().getContentResolver();

        String name = displayName(resolver, uri);
        String mime = resolver.getType(uri);
        // The file is stored under a random UUID, so the provider's display name never forms a
        // path.
        File out = new File(dir, UUID.randomUUID().toString());

        long written = 0;
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                written += n;
                // The count is checked before writing, so nothing past the cap reaches disk. The
                // cap is 26,214,400 bytes: a file of exactly that size is kept, and one byte more
                // is deleted and skipped.
                if (written > MAX_BYTES) {
                    os.close();
                    out.delete();
                    return null; // oversize — refuse rather than truncate
                }
                os.write(buf, 0, n);
            }
        } catch (Exception ignored) {
            out.delete();
            return null;
        }

        JSObject o = new JSObject();
        o.put("path", out.getAbsolutePath());
        o.put("name", name != null ? name : "file");
        o.put("mime", mime != null ? mime : "application/octet-stream");
        o.put("size", written);
        return o;
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        // This is the fallback when the provider has no name or the query throws. It may be null,
        // which copy turns into "file".
        return uri.getLastPathSegment();
    }

    private static void deleteChildren(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) k.delete();
    }

    /** Handles an ACTION_SEND or ACTION_SEND_MULTIPLE intent. */
    public void accept(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        List<Uri> uris = sharedUris(intent);
        // An intent with neither text nor streams leaves the cache untouched and sends no signal.
        if ((text == null || text.trim().isEmpty()) && uris.isEmpty()) return;
        // Copy off the main thread.
        worker.execute(() -> handleShared(uris, text));
    }

    @Override
    public void handleOnDestroy() {
        // Shares already queued are still copied; the worker's thread then ends.
        worker.shutdown();
    }

    private static List<Uri> sharedUris(Intent intent) {
        List<Uri> out = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) out.addAll(list);
        } else {
            Uri one = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) out.add(one);
        }
        return out;
    }

    @PluginMethod
    public void take(PluginCall call) {
        JSObject manifest;
        synchronized (this) {
            manifest = pending;
            // The manifest is handed out once. A second take() gets an empty file list.
            pending = null;
        }
        // With nothing pending, JS still gets a "files" array rather than a missing field.
        if (manifest == null) {
            manifest = new JSObject();
            manifest.put("files", new JSArray());
        }
        call.resolve(manifest);
    }
}
