/*
 * Answers every query and open from the URI's last path segment alone, so a test chooses a case by
 * naming the document; projection, selection and every write call are ignored or answered with
 * nothing.
 */
package com.rallerio.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Plays the system's documents app for the picker's tests and the example: every document is a
 * text file holding BYTES, named by the URI's last segment. "missing" cannot be opened,
 * "nameless" has no DISPLAY_NAME and "unsized" has no SIZE.
 */
public class Documents extends ContentProvider {
    public static final String AUTHORITY = "documents";
    public static final byte[] BYTES = "fruit salad".getBytes();

    public static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = uri.getLastPathSegment();
        // For "nameless" both columns are named SIZE, so a reader looking for DISPLAY_NAME finds
        // none; otherwise "notes" gives columns DISPLAY_NAME, SIZE and the row ("notes", 11),
        // since BYTES is eleven bytes.
        MatrixCursor cursor = new MatrixCursor(new String[] {name.equals("nameless") ? OpenableColumns.SIZE : OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A null SIZE for "unsized" is what makes Picker.GetFileSize answer "Unknown" in
        // PickerTest.
        cursor.addRow(new Object[] {name, name.equals("unsized") ? null : BYTES.length});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getLastPathSegment().equals("missing")) throw new FileNotFoundException(uri.toString());
        try {
            // Each open writes a new temporary file in the cache folder, so every reader gets the
            // full BYTES from the start, even after an earlier reader consumed its copy.
            File file = File.createTempFile("document", null, getContext().getCacheDir());
            Files.write(file.toPath(), BYTES);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // openFile may throw only FileNotFoundException, so a write failure is rethrown as
            // one.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
