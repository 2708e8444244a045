/*
 * Keeps download rows in memory and serves their bytes from files in dir. insert gives each row
 * the next id and stores two copies of its values. update merges into one copy and delete removes
 * from it, while the other copy keeps the values exactly as first inserted. openFile maps a URI's
 * last segment to a file in dir and opens it in the caller's mode. query and getType return null.
 */
package com.milavan.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's MediaStore downloads: each inserted row is a file in dir. */
public class DownloadsProvider extends ContentProvider {
    static File dir;
    /**
     * Keyed by id in insertion order. It is static, so onCreate clears it, and insert, update and
     * delete synchronize on it.
     */
    static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /** Each row's values as inserted. */
    static final Map<Long, ContentValues> inserted = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        inserted.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (rows) {
            // Ids start at 1 and follow the current row count: with two rows held, the next insert
            // gets id 3.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            inserted.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        synchronized (rows) {
            // The id must already have a row. The call always reports one row changed.
            rows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        synchronized (rows) {
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode such as "w" or "rw" into open flags, so callers can write into
        // the file, unlike DocsProvider's read-only opens.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
