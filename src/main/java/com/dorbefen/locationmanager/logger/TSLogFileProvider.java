/*
 * Serves the one log file that TSLog.emailLog writes, under a content URI whose authority is built
 * from the package name. file and uri form the shared pair: emailLog writes to file and attaches
 * uri, and this provider maps that URI back to the same file. openFile opens the file read-only,
 * and query reports its display name and size. insert, delete and update change nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the log file that {@link TSLog#emailLog} attaches: the mail app gets a content URI
 * and a read grant for it, as a raw file link may not leave the app.
 */
public class TSLogFileProvider extends ContentProvider {
    public static final String FILE_NAME = "background-geolocation.log";

    public static File file(Context context) {
        // Falls back to the internal cache when the external cache directory is not available.
        return new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), FILE_NAME);
    }

    /** The authority of the manifest's provider: {@code <applicationId>.tslocationmanager.logs}. */
    public static Uri uri(Context context) {
        // The authority must match the provider's manifest declaration, or the mail app cannot
        // resolve the URI.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".tslocationmanager.logs").path(FILE_NAME).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the one file name is served; any other last path segment throws
        // FileNotFoundException, whatever mode is requested.
        if (!FILE_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        // The requested mode is not used; the file always opens read-only.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // An unknown URI gets an empty cursor. The known one gets its display name and current
        // byte size, which receiving apps read as the attachment's name and size.
        if (FILE_NAME.equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{FILE_NAME, file(getContext()).length()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
