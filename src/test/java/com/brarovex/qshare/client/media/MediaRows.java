/*
 * A ContentProvider under the media authority that answers the app's MediaStore reads from a
 * static in-memory list of rows. add appends a row and returns a content URI that find can parse
 * back. query returns either that one row or, for a table URI without an id, every row of the
 * table that matches the LIKE selection. openFile opens a row's file read-only. setUp runs before
 * each test to clear the rows, reset the app's stored selection and bind HttpService. Scanner, a
 * Robolectric shadow of MediaScannerConnection, adds scanned paths as rows.
 */
package com.brarovex.qshare.client.media;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.httpserver.HttpService;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import state.RequestCodeHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's MediaStore for the tests: rows the test puts in, answered by id (a URI's last segment
 * or "_id=N"), and their files opened for reading.
 */
public class MediaRows extends ContentProvider {
    /**
     * Static, so it is shared by every provider instance and by Scanner, and setUp clears it
     * between tests. Each row keys its values by column name, plus a table entry.
     */
    static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Puts a row in "images" or "video" (the "file" table sees both) and returns its URI. */
    public static Uri add(String table, long id, File file, String bucket, String mime) {
        Map<String, Object> row = new HashMap<>();
        row.put("table", table);
        row.put(MediaStore.MediaColumns._ID, id);
        // The file path is the DATA column; openFile reads from it and like matches against it.
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Every row, image or not, reports a 5000 ms duration.
        row.put(MediaStore.MediaColumns.DURATION, 5000L);
        rows.add(row);
        return Uri.parse("content://media/external/" + table + "/media/" + id);
    }

    /** Registers this provider for "media" and binds HttpService as the system would. */
    public static ServiceController<HttpService> setUp() {
        rows.clear();
        // The app was started through MainActivity, as a user starts it.
        MyApplication.isKilled = false;
        // A new process holds no stored selection.
        RequestCodeHolder.getInstance().setItems(new ArrayList<>(), 0, false);
        RequestCodeHolder.getInstance().setRequestCode(1100);
        Robolectric.setupContentProvider(MediaRows.class, "media");
        ServiceController<HttpService> service = Robolectric.buildService(HttpService.class).create();
        // Binding to HttpService returns the binder of the instance built here, so the app and the
        // test share one service, which the returned controller destroys.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HttpService.class), service.get().onBind(null));
        return service;
    }

    /** The media scanner: a scanned file becomes an image (or audio) row, and the caller gets its URI. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            for (String path : paths) {
                // Without types given, the type goes by the file's name, as the system's scanner does.
                String type = types != null ? types[0] : URLConnection.guessContentTypeFromName(path);
                // Audio types go to the audio table and every other type to images. Ids are 900
                // plus the current row count, for example 902 with two rows present, which keeps
                // them apart from the ids the tests choose.
                Uri uri = add(type.startsWith("audio") ? "audio" : "images", 900 + rows.size(), new File(path), "Download", type);
                if (listener != null) {
                    listener.onScanCompleted(path, uri);
                }
            }
        }
    }

    private static Map<String, Object> find(Uri uri, String selection) {
        // The table is the second path segment: images, video, audio or file.
        String table = uri.getPathSegments().get(1);
        String last = uri.getLastPathSegment();
        // A selection takes precedence over the URI. Every non-digit is stripped from it, so
        // _id=22 gives 22, and a LIKE selection with no digits gives an empty id that no row
        // matches. Without a selection, the last segment is used as the id only when it is all
        // digits.
        String id = selection != null ? selection.replaceAll("\\D", "") : last.matches("\\d+") ? last : null;
        for (Map<String, Object> row : rows) {
            // The file table matches rows of any table; otherwise the row's table must equal the
            // URI's. Ids compare as strings, and the first match wins.
            if ((table.equals("file") || table.equals(row.get("table"))) && String.valueOf(row.get("_id")).equals(id)) {
                return row;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Map<String, Object> one = find(uri, selection);
        for (Map<String, Object> row : rows) {
            // Without a found row, a row is listed only when the URI ends in no numeric id, names
            // the row's table exactly, and the selection is absent or matches as LIKE. A file URI
            // lists nothing here, because no row has that table.
            if (one == row || (one == null && (selection == null || like(row, selection, args)) && !uri.getLastPathSegment().matches("\\d+")
                    && uri.getPathSegments().get(1).equals(row.get("table")))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Columns are copied in the projection's order, and a column the row lacks
                    // comes out null; the projection must be non-null, since its length sizes each
                    // row.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    /** "_data LIKE ?" with its first pattern, as SQLite matches it: % is any text, case ignored. */
    private static boolean like(Map<String, Object> row, String selection, String[] args) {
        // Quotes the pattern with \Q and \E and turns each % into .* between the quotes, so all
        // other characters stay literal. With both sides lowercased, %/dcim/% matches
        // /sdcard/DCIM/a.jpg. Only args[0] is read.
        return selection.contains(" LIKE ?") && String.valueOf(row.get(MediaStore.MediaColumns.DATA)).toLowerCase()
                .matches("\\Q" + args[0].toLowerCase().replace("%", "\\E.*\\Q") + "\\E");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Looked up by URI alone; a URI without a numeric last segment finds nothing and throws
        // FileNotFoundException.
        Map<String, Object> row = find(uri, null);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File((String) row.get(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
