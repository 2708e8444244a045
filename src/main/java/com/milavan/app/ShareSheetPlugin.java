/*
 * Opens a chooser for either plain text or a file rebuilt from base64 data. The call resolves once
 * the chooser starts; it is rejected with INVALID for missing input and SHARE_FAILED for other
 * failures. Both methods build an ACTION_SEND intent and hand it to start, which wraps it in the
 * chooser. shareFile first writes the bytes into the cache directory and turns the file into a
 * content URI.
 */
package com.milavan.app;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

// Opens the system share sheet for text or a file. MainActivity is excluded
// from the chooser so a share never comes back into this app.
@CapacitorPlugin(name = "ShareSheet")
public class ShareSheetPlugin extends Plugin {
    /**
     * Resolves as soon as the chooser activity starts, not when the user picks a target. A missing
     * dialogTitle is passed on as null.
     */
    private void start(PluginCall call, Intent send) {
        Intent picker = Intent.createChooser(
            send,
            call.getString("dialogTitle", null)
        )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[]{new ComponentName(getContext(), MainActivity.class)}
            );
        try {
            getActivity().startActivity(picker);
            call.resolve();
        } catch (Exception e) {
            call.reject("share failed", "SHARE_FAILED");
        }
    }

    // Shares plain text.
    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", null);
        // Empty text is rejected like missing text. title is optional and becomes the subject.
        if (text == null || text.isEmpty()) {
            call.reject("text is required", "INVALID");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            );
        String title = call.getString("title", null);
        if (title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        start(call, send);
    }

    // Writes the decoded bytes to cache/shared and shares them through the FileProvider.
    @PluginMethod
    public void shareFile(PluginCall call) {
        String base64 = call.getString("data", null);
        String name = call.getString("name", null);
        String mime = call.getString("mime", null);
        if (base64 == null || name == null || mime == null) {
            call.reject("data, name and mime are required", "INVALID");
            return;
        }
        Uri uri;
        try {
            File dir = new File(getContext().getCacheDir(), "shared");
            // Clear out files from earlier shares.
            File[] stale = dir.listFiles();
            // Runs before the directory check. When the folder does not exist yet, listFiles
            // returns null and nothing is deleted. Failed deletes are ignored.
            if (stale != null) for (File old : stale) old.delete();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("no cache dir");
            }
            // Only the last path segment of name is used, so '../docs/report.pdf' is written as
            // 'report.pdf' inside the shared folder.
            File file = new File(dir, new File(name).getName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Invalid base64 throws IllegalArgumentException, which the catch reports as
                // SHARE_FAILED.
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            // The authority is the package name plus ".fileprovider". A file outside the
            // provider's configured paths makes this throw, and the call is rejected.
            uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
        } catch (Exception e) {
            call.reject("could not prepare the file", "SHARE_FAILED");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );
        // The URI also goes in clip data, labelled with the given name, so the read-grant flag
        // covers it when the intent is launched.
        send.setClipData(ClipData.newRawUri(name, uri));
        start(call, send);
    }
}
