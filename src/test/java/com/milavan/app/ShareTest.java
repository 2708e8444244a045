package com.milavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IncomingShare.take and ShareSheet.share / shareFile, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    MainActivity activity;

    @Before
    public void start() {
        DocsProvider.dir = folder.getRoot();
        Robolectric.setupContentProvider(DocsProvider.class, "docs");
        activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    Uri doc(String name, long size) throws Exception {
        // setLength gives the file its size without writing its bytes, so even large test files
        // are quick to make.
        try (RandomAccessFile file = new RandomAccessFile(new File(folder.getRoot(), name), "rw")) {
            file.setLength(size);
        }
        return Uri.parse("content://docs/" + name);
    }

    /**
     * Takes the last reply, parses the JSON between its first '(' and last ')', and returns that
     * object's data field.
     */
    static JSONObject data(List<String> replies) throws Exception {
        String reply = replies.get(replies.size() - 1);
        return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')'))).getJSONObject("data");
    }

    void shareIn(ArrayList<Uri> uris, String text) throws Exception {
        ShellStart.call(activity, "IncomingShare", "addListener", "{\"eventName\":\"received\"}");
        // Read right after addListener, while callbackId still holds that listener's id.
        String listener = String.valueOf(ShellStart.callbackId);
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, text)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // Waits for a reply to that listener, so the share has been copied before a test calls
        // take.
        assertFalse("received", ShellStart.settle(activity, "\"callbackId\":\"" + listener + "\"").isEmpty());
    }

    @Test
    public void sharedTextAndFilesAreCopiedOnceAndWhatCannotBeReadIsSkipped() throws Exception {
        Files.writeString(new File(folder.getRoot(), "a.txt").toPath(), "hello");
        // Five inputs: a readable doc, a file: URI, a doc with no file, one of exactly 26,214,400
        // bytes and one a byte larger. Only the first and the 26,214,400-byte doc come back.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.parse("content://docs/a.txt"), Uri.parse("file:///sdcard/b.txt"),
            Uri.parse("content://docs/missing.txt"), doc("limit.bin", 26_214_400), doc("over.bin", 26_214_401)));
        // The text is trimmed, so " a note " is taken as "a note".
        shareIn(uris, " a note ");

        JSONObject taken = data(ShellStart.call(activity, "IncomingShare", "take", "{}"));
        assertEquals("a note", taken.getString("text"));
        JSONArray files = taken.getJSONArray("files");
        assertEquals(2, files.length());
        JSONObject first = files.getJSONObject(0);
        // Name and mime come from the provider's query and getType, and the size is the 5 bytes of
        // "hello".
        assertEquals("Doc a.txt", first.getString("name"));
        assertEquals("text/plain", first.getString("mime"));
        assertEquals(5, first.getLong("size"));
        File copy = new File(first.getString("path"));
        // Copies are written under the cache's incoming folder.
        assertEquals(new File(activity.getCacheDir(), "incoming"), copy.getParentFile());
        assertEquals("hello", Files.readString(copy.toPath()));
        assertEquals(26_214_400, files.getJSONObject(1).getLong("size"));

        // A second take finds nothing: no text key and an empty files array.
        JSONObject again = data(ShellStart.call(activity, "IncomingShare", "take", "{}"));
        assertFalse(again.has("text"));
        assertEquals(0, again.getJSONArray("files").length());
    }

    @Test
    public void atMostTenFilesAndANewShareReplacesTheUnreadOne() throws Exception {
        ArrayList<Uri> twelve = new ArrayList<>();
        // Twelve one-byte docs, named 0.txt through 11.txt.
        for (int i = 0; i < 12; i++) twelve.add(doc(i + ".txt", 1));
        shareIn(twelve, null);
        File incoming = new File(activity.getCacheDir(), "incoming");
        // Only ten of the twelve are copied.
        assertEquals(10, incoming.listFiles().length);
        shareIn(new ArrayList<>(List.of(doc("new.txt", 3))), null);
        // A second share before any take replaces the first: its ten copies are deleted, leaving
        // only the new one.
        assertEquals(1, incoming.listFiles().length);
        JSONArray files = data(ShellStart.call(activity, "IncomingShare", "take", "{}")).getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("Doc new.txt", files.getJSONObject(0).getString("name"));
    }

    @Test
    public void shareOpensTheChooserWithoutThisAppOrRejects() throws Exception {
        // Empty text is INVALID.
        assertTrue(ShellStart.call(activity, "ShareSheet", "share", "{\"text\":\"\"}").toString().contains("\"code\":\"INVALID\""));
        assertTrue(ShellStart.call(activity, "ShareSheet", "share", "{\"text\":\"hi\",\"title\":\"T\"}").toString().contains("\"success\":true"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The chooser excludes MainActivity, so this app isn't offered as a target for its own
        // share.
        assertArrayEquals(new ComponentName[] {new ComponentName(activity, MainActivity.class)},
            chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName.class));

        // With activity checking on, starting an intent nothing resolves throws, so share now
        // reports SHARE_FAILED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(ShellStart.call(activity, "ShareSheet", "share", "{\"text\":\"hi\"}").toString().contains("\"code\":\"SHARE_FAILED\""));
    }

    @Test
    public void shareFileWritesIntoCacheSharedAndGrantsReadOrRejects() throws Exception {
        // A leftover file in cache/shared. After shareFile only the new file remains.
        File shared = new File(activity.getCacheDir(), "shared");
        shared.mkdirs();
        Files.writeString(new File(shared, "old.pdf").toPath(), "old");
        // Base64 of the four bytes of "%PDF".
        String data = Base64.encodeToString("%PDF".getBytes(), Base64.NO_WRAP);
        // The path part of "../docs/a.pdf" is dropped: only a.pdf is written, inside cache/shared.
        assertTrue(ShellStart.call(activity, "ShareSheet", "shareFile",
            "{\"data\":\"" + data + "\",\"name\":\"../docs/a.pdf\",\"mime\":\"application/pdf\"}").toString().contains("\"success\":true"));
        assertArrayEquals(new String[] {"a.pdf"}, shared.list());
        assertEquals("%PDF", Files.readString(new File(shared, "a.pdf").toPath()));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // A FileProvider URI under the app's fileprovider authority and its shared path, sent with
        // read permission granted.
        assertEquals(Uri.parse("content://com.milavan.app.fileprovider/shared/a.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A lone "A" is not complete Base64, and the call ends in SHARE_FAILED.
        assertTrue(ShellStart.call(activity, "ShareSheet", "shareFile",
            "{\"data\":\"A\",\"name\":\"a.pdf\",\"mime\":\"application/pdf\"}").toString().contains("\"code\":\"SHARE_FAILED\""));
        // Omitting mime is INVALID.
        assertTrue(ShellStart.call(activity, "ShareSheet", "shareFile", "{\"data\":\"" + data + "\",\"name\":\"a.pdf\"}")
            .toString().contains("\"code\":\"INVALID\""));
    }
}
