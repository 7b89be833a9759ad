/*
 * Maps files in the cache folder "reports" to content URIs whose authority is the package name
 * plus ".reports", and serves them to other apps read-only: opening, name-and-size queries, and a
 * MIME type chosen by extension. The insert, delete and update methods change nothing, so only the
 * app's own code writes to the folder.
 */
package com.zenviria.sovereign;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves this app's transient report files read-only to share targets. */
public class ReportFiles extends ContentProvider {
    /**
     * The folder is created on every call, so callers can write into it without checking that it
     * exists.
     */
    static File folder(Context c) {
        File dir = new File(c.getCacheDir(), "reports"); dir.mkdirs(); return dir;
    }

    static Uri uriFor(Context c, File f) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(c.getPackageName() + ".reports")
                .appendPath(f.getName()).build();
    }

    /** Resolves the URI's last segment, stripped to a bare file name, inside the report folder. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        File dir = folder(getContext());
        // getName keeps only the last name part, so a segment such as a/b.pdf resolves to b.pdf in
        // the report folder; anything that is not an existing regular file there is refused.
        File candidate = new File(dir, new File(String.valueOf(uri.getLastPathSegment())).getName());
        if (!candidate.isFile()) throw new FileNotFoundException(uri.toString());
        return candidate;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String order) {
        // A name that does not resolve yields a null cursor rather than an exception.
        File file; try { file = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[projection.length];
        // Columns other than display name and size stay null in the single row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1); cursor.addRow(row); return cursor;
    }

    @Override public String getType(Uri uri) {
        // Only a .json ending is told apart; every other name, including one with no extension, is
        // typed as PDF.
        return String.valueOf(uri.getLastPathSegment()).endsWith(".json")
                ? "application/json" : "application/pdf";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] args) { return 0; }
}
