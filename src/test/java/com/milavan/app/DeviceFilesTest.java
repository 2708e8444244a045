/*
 * Runs DeviceFiles' save and open and the WebViews' downloads against DownloadsProvider,
 * registered under the MediaStore authority and writing files into a temporary folder. LocalHttps
 * serves files by name and records the cookies it receives. Calls go through ShellStart as bridge
 * messages; download listeners are called directly. Rows are read under a lock on
 * DownloadsProvider.rows, because saving writes them from another thread. Two tests lower SDK_INT
 * to 28 to take the picker and viewer paths, and stop restores it.
 */
package com.milavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** DeviceFiles.save, open and the WebViews' downloads, with the device's MediaStore a provider of the test's. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    /**
     * Gives each test a new empty folder, so row ids and file names start fresh.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MainActivity activity;
    LocalHttps server;

    @Before
    public void start() throws Exception {
        // Must be set before the provider is set up and the activity launched, so every write
        // lands in this test's folder.
        DownloadsProvider.dir = folder.getRoot();
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        server = new LocalHttps();
    }

    @After
    public void stop() {
        server.close();
        // Restores SDK_INT to 35 after a test lowered it, so the next test does not start on the
        // below-Android-10 paths.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** A value of the saved row, once its writing thread is done. */
    String saved(long id, String key) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, and counts a row as saved only once
        // IS_PENDING is 0, that is after its writing finished.
        for (int i = 0; i < 500; i++) {
            synchronized (DownloadsProvider.rows) {
                ContentValues row = DownloadsProvider.rows.get(id);
                if (row != null && Integer.valueOf(0).equals(row.getAsInteger(MediaStore.Downloads.IS_PENDING))) return row.getAsString(key);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("row " + id + " not saved");
    }

    String content(long id) throws Exception {
        // The provider stores each row's bytes in a file named by its id.
        return Files.readString(new File(folder.getRoot(), String.valueOf(id)).toPath());
    }

    @Test
    public void saveWritesDataOrAFetchedUrlIntoDownloadsDocShelf() throws Exception {
        String data = Base64.encodeToString("report".getBytes(), Base64.NO_WRAP);
        List<String> reply = ShellStart.call(activity, "DeviceFiles", "save", "{\"data\":\"" + data + "\",\"name\":\"r.txt\",\"mime\":\"text/plain\"}");
        // The first save gets row 1, so its uri ends in downloads/1; slashes appear escaped in the
        // JSON reply.
        assertTrue(reply.toString(), reply.toString().contains("\"data\":{\"uri\":\"content:\\/\\/media\\/external\\/downloads\\/1\",\"place\":\"downloads\"}"));
        assertEquals("r.txt", saved(1, MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/DocShelf", saved(1, MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("text/plain", saved(1, MediaStore.Downloads.MIME_TYPE));
        assertEquals("report", content(1));
        // inserted keeps the values as first inserted, showing the row started pending with
        // IS_PENDING 1.
        assertEquals(Integer.valueOf(1), DownloadsProvider.inserted.get(1L).getAsInteger(MediaStore.Downloads.IS_PENDING));

        // The cookie set for the URL must be sent along with the fetch, as the server's first
        // recorded cookies show.
        CookieManager.getInstance().setCookie(server.url("a.pdf"), "session=s1");
        reply = ShellStart.call(activity, "DeviceFiles", "save", "{\"url\":\"" + server.url("a.pdf") + "\",\"name\":\"a.pdf\"}");
        assertTrue(reply.toString(), reply.toString().contains("\"place\":\"downloads\""));
        // The second save gets row 2.
        assertEquals("content of a.pdf", content(2));
        assertTrue(server.cookies.get(0).contains("session=s1"));
    }

    @Test
    public void saveRejectsWhatItCannotWriteAndDropsTheRow() throws Exception {
        // An http URL is rejected as INVALID, and a URL the server lacks fails as SAVE_FAILED.
        assertTrue(ShellStart.call(activity, "DeviceFiles", "save", "{\"url\":\"http://example.org/a\"}").toString().contains("\"code\":\"INVALID\""));
        assertTrue(ShellStart.call(activity, "DeviceFiles", "save", "{\"url\":\"" + server.url("missing") + "\"}")
            .toString().contains("\"code\":\"SAVE_FAILED\""));
        // A failed fetch must leave no row behind.
        synchronized (DownloadsProvider.rows) {
            assertTrue(DownloadsProvider.rows.isEmpty());
        }
    }

    @Test
    public void belowAndroid10SaveWritesWhereThePickerSays() throws Exception {
        // Below Android 10, save opens a create-document picker titled with the name instead of
        // writing a row itself.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String data = Base64.encodeToString("picked".getBytes(), Base64.NO_WRAP);
        ShellStart.call(activity, "DeviceFiles", "save", "{\"data\":\"" + data + "\",\"name\":\"p.txt\"}");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("p.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Row 7 is prepared so the picked uri resolves to a provider row, whose file then receives
        // the data.
        DownloadsProvider.rows.put(7L, new ContentValues());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/downloads/7")));
        assertTrue(ShellStart.settle(activity, "\"place\":\"picked\"").toString().contains("\"place\":\"picked\""));
        assertEquals("picked", content(7));

        // Without a name the picker still opens; cancelling it rejects with CANCELLED.
        ShellStart.call(activity, "DeviceFiles", "save", "{\"data\":\"" + data + "\"}");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(ShellStart.settle(activity, "CANCELLED").toString().contains("\"code\":\"CANCELLED\""));
    }

    @Test
    public void openShowsAContentUriInItsAppOrRejects() throws Exception {
        assertTrue(ShellStart.call(activity, "DeviceFiles", "open", "{\"uri\":\"content://media/external/downloads/1\",\"mime\":\"application/pdf\"}")
            .toString().contains("\"success\":true"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent must carry the read grant for the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(ShellStart.call(activity, "DeviceFiles", "open", "{\"uri\":\"https://example.org/a.pdf\"}").toString().contains("\"code\":\"INVALID\""));
        // With activity checking on, no app handles the view intent, so open rejects with NO_APP.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(ShellStart.call(activity, "DeviceFiles", "open", "{\"uri\":\"content://media/external/downloads/1\"}")
            .toString().contains("\"code\":\"NO_APP\""));
    }

    @Test
    public void downloadsFromBothWebViewsAreSavedUnderTheServersName() throws Exception {
        DownloadListener main = shadowOf(activity.bridge.getWebView()).getDownloadListener();
        // The http download leaves no row, so row 1 comes from the next download, named by its
        // content disposition.
        main.onDownloadStart("http://example.org/x.pdf", "ua", null, "application/pdf", 1);
        main.onDownloadStart(server.url("x.pdf"), "ua", "attachment; filename=\"x.pdf\"", "application/pdf", 14);
        assertEquals("x.pdf", saved(1, MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("content of x.pdf", content(1));
        // Runs the main looper so the toast posted after the save is shown.
        ShellStart.settle(activity, null);
        assertEquals("در پوشهٔ دانلود (DocShelf) ذخیره شد", ShadowToast.getTextOfLatestToast());

        ShellStart.call(activity, "EmbeddedBrowser", "open", "{\"id\":\"b\",\"url\":\"https://example.org/\"}");
        WebView browser = ((EmbeddedBrowserPlugin) activity.bridge.getPlugin("EmbeddedBrowser").getInstance()).browsers.get("b");
        // A download in the embedded browser b is saved the same way, as row 2.
        shadowOf(browser).getDownloadListener().onDownloadStart(server.url("y.csv"), "ua", "attachment; filename=\"y.csv\"", "text/csv", 14);
        assertEquals("y.csv", saved(2, MediaStore.Downloads.DISPLAY_NAME));

        // At SDK 28 a download opens the URL in a viewer instead of saving it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        main.onDownloadStart(server.url("z.pdf"), "ua", null, "application/pdf", 1);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(server.url("z.pdf")), viewer.getData());
    }
}
