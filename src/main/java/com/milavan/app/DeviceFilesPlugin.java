/*
 * Saves files to shared storage and handles WebView downloads. save builds a StreamOpener from the
 * call's data or https URL. On API 29 and later, saveInBackground inserts a pending MediaStore
 * Downloads row under DocShelf, copies the stream into it with write, then publishes the row.
 * Older versions ask the user for a location through ACTION_CREATE_DOCUMENT and finish in
 * savePicked, which picks up the stream left in pendingSource. download takes WebView download
 * details, runs the same pipeline and reports through toasts. fetch supplies the HTTP streams and
 * sends the WebView's cookies with each request.
 */
package com.milavan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "DeviceFiles")
public class DeviceFilesPlugin extends Plugin {

    /**
     * Relative path handed to MediaStore, so saved files land in a DocShelf folder inside the
     * shared Downloads directory.
     */
    private static final String FOLDER = Environment.DIRECTORY_DOWNLOADS + "/DocShelf";
    /**
     * Used as both the connect and the read timeout in fetch: 30 000 ms, that is 30 seconds for
     * each.
     */
    private static final int TIMEOUT_MS = 30_000;

    /**
     * Carries the source from save to savePicked on pre-Q devices, because the picker result
     * arrives in a separate callback. savePicked reads it and clears it.
     */
    private StreamOpener pendingSource;

    @Override
    public void load() {
        // Sets the download listener on the main Capacitor WebView.
        bridge.getWebView().setDownloadListener(new DownloadDispatcher(this, 0));
    }

    @PluginMethod
    public void save(PluginCall call) {
        String url = call.getString("url");
        String data = call.getString("data");
        String name = call.getString("name", "file");
        String mime = call.getString("mime", "application/octet-stream");

        // Either data or an https URL is needed. data wins when both are given, so url is then
        // ignored. An http URL without data is rejected.
        if ((url == null || !URLUtil.isHttpsUrl(url)) && data == null) {
            call.reject("an https url or data is required", "INVALID");
            return;
        }

        StreamOpener source = data != null ? new PathStreamSource(data, 0) : new PathStreamSource(url, 1);

        // From API 29 the app can write into Downloads through MediaStore without asking. Below
        // that, the user picks the destination document.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveInBackground(name, mime, source, new PluginCallAction(call, 0));
        } else {
            pendingSource = source;
            startActivityForResult(
                    call,
                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, name),
                    "savePicked"
            );
        }
    }

    @ActivityCallback
    private void savePicked(PluginCall call, ActivityResult result) {
        StreamOpener source = pendingSource;
        pendingSource = null;
        // The source is cleared before this null check, so a stale source never carries over into
        // a later save.
        if (call == null) return;

        Uri uri = result.getData() != null ? result.getData().getData() : null;
        // A cancelled picker, a missing result URI and a lost source all end in the same CANCELLED
        // rejection.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null || source == null) {
            call.reject("cancelled", "CANCELLED");
            return;
        }
        // The copy runs off the main thread, and the call is settled from that worker thread with
        // place "picked".
        new Thread(() -> {
            try {
                write(source, uri);
                call.resolve(result(uri, "picked"));
            } catch (Exception e) {
                call.reject("save failed", "SAVE_FAILED");
            }
        }).start();
    }

    @PluginMethod
    public void open(PluginCall call) {
        String uriString = call.getString("uri");
        String mime = call.getString("mime", "*/*");

        // Only content URIs are accepted. The read-grant flag lets the app that views the URI read
        // that one URI.
        if (uriString == null || !uriString.startsWith("content://")) {
            call.reject("a content uri is required", "INVALID");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uriString), mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("no app opens this type", "NO_APP");
        } catch (Exception e) {
            call.reject("open failed", "OPEN_FAILED");
        }
    }

    // ─── Download interception ─────────────────────

    @SuppressLint("NewApi")
    public void download(String url, String userAgent, String contentDisposition,
                         String mimeType, long contentLength) {
        // Non-https downloads are dropped without any toast.
        if (!URLUtil.isHttpsUrl(url)) return;

        // saveInBackground needs API 29, so older devices hand the URL to whichever app can view
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                toast("دانلود انجام نشد");
            }
            return;
        }

        // The file name is derived from the URL, the Content-Disposition header and the MIME type.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        toast("در حال دانلود…");

        // The source opens the connection only when write calls it, using the page's user agent.
        // The listener turns the outcome into a success or failure toast.
        saveInBackground(name, mimeType, () -> fetchForDownload(url, userAgent), (uri, error) ->
        {
            String message = error == null ? "در پوشهٔ دانلود (DocShelf) ذخیره شد" : "دانلود انجام نشد";
            toast(message);
        });
    }

    // ─── Save pipeline ─────────────────────────────

    @RequiresApi(Build.VERSION_CODES.Q)
    private void saveInBackground(String name, String mime, StreamOpener source, SaveResultListener listener) {
        // Network and disk work run on a new thread, and the listener is called on that same
        // thread.
        new Thread(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, FOLDER);
                // IS_PENDING 1 keeps the row hidden from other apps while bytes are written.
                // Resetting it to 0 after write publishes the file.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IllegalStateException("no MediaStore row");

                write(source, uri);

                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                listener.onFinished(uri, null);
            } catch (Exception e) {
                // A row that failed part-way is deleted, so no empty or truncated file is left
                // behind. The listener then receives a null URI and the exception.
                if (uri != null) resolver.delete(uri, null, null);
                listener.onFinished(null, e);
            }
        }).start();
    }

    /**
     * Try-with-resources closes both streams even when copying throws. The caller decides which
     * thread this runs on.
     */
    private void write(StreamOpener source, Uri uri) throws IOException {
        try (InputStream in = source.open();
             OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IllegalStateException("cannot write " + uri);
            // Copies in 64 * 1024 = 65 536 byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }

    // ─── Sources ───────────────────────────────────

    private static InputStream fetchForDownload(String url, String userAgent) throws IOException {
        return fetch(url, userAgent);
    }

    static InputStream fetchPlain(String url) throws IOException {
        return fetch(url, null);
    }

    private static InputStream fetch(String url, @Nullable String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);

        // Send the WebView's cookies for this URL along with the request.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);

        // getResponseCode performs the request. A status such as 404 disconnects and throws "HTTP
        // 404", which saveInBackground turns into deleting the row.
        int status = conn.getResponseCode();
        if (status < 200 || status >= 300) {
            conn.disconnect();
            throw new IllegalStateException("HTTP " + status);
        }
        return conn.getInputStream();
    }

    static InputStream decodeBase64Stream(String data) {
        return new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
    }

    // ─── Helpers ───────────────────────────────────

    static void sendSaveResult(PluginCall call, @Nullable Uri uri, @Nullable Exception error) {
        if (error != null) {
            call.reject("save failed", "SAVE_FAILED");
        } else {
            call.resolve(result(uri, "downloads"));
        }
    }

    private static JSObject result(Uri uri, String place) {
        JSObject object = new JSObject();
        object.put("uri", uri.toString());
        object.put("place", place);
        return object;
    }

    private void toast(String message) {
        // Toasts must be shown on the UI thread, and download's listener calls this from the save
        // worker thread.
        getActivity().runOnUiThread(() -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
    }
}
