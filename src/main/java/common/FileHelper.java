/*
 * Zips files for sharing in two ways: zipFiles packs given File objects into a chosen target, and
 * copyFileAndZip reads content uris into a zip inside the share folder. Both write their entries
 * through addEntry. copyFileAndZip names the zip and its entries with getDisplayName.
 */
package common;

import app.common.ShareUtils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import logging.Logger;

/**
 * File helpers for documents shared in from other apps. The zips are written into the folder that
 * HttpService serves them from.
 */
public class FileHelper {

    /**
     * Folder under getExternalFilesDir that HttpService.responseZipFile reads.
     */
    private static final String SHARE_FOLDER = ShareUtils.getAppFolderName();

    /**
     * Creates the directory and its parents when missing.
     *
     * @return true when the directory exists afterwards
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        // A failed mkdirs is only logged. The result comes from isDirectory, so a directory
        // created by someone else in between still counts, and a plain file at the path gives
        // false.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.warning("can not create directory %s", path);
        }
        return dir.isDirectory();
    }

    /**
     * Zips the files into target, each entry under its own name with no directory path.
     *
     * @return false on any I/O or security failure
     */
    public static boolean zipFiles(File[] files, File target) {
        // FileOutputStream replaces an existing target; on failure the partly written zip is left
        // in place.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            for (File file : files) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    addEntry(zos, file.getName(), in);
                }
            }
            return true;
        } catch (IOException | SecurityException | NullPointerException e) {
            Logger.error("zipFiles error = %s", e.getMessage());
            return false;
        }
    }

    /**
     * Copies the content of the shared uris straight into one zip, for when their file paths
     * can't be read. The zip is named after the first uri's display name with dots replaced by
     * underscores, e.g. "report.v2.pdf" gives "report_v2_pdf.zip", the name MediaActivity uses.
     *
     * @return false when no uri could be read or the zip could not be written
     */
    public static boolean copyFileAndZip(Context context, ArrayList<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return false;
        }
        // getExternalFilesDir gives null when shared storage is unavailable; requireNonNull then
        // throws to the caller instead of returning false.
        String folder = Objects.requireNonNull(context.getExternalFilesDir(SHARE_FOLDER)).getPath();
        // The result is not checked; a missing folder shows up as an IOException when the zip is
        // opened below.
        ensureDirectory(folder);
        // The first uri names the zip even when its stream later turns out to be unreadable.
        File target = new File(folder, getDisplayName(context, uris.get(0)).replace(".", "_") + ".zip");
        int count = 0;
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            for (Uri uri : uris) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        // A uri with no stream is skipped and not counted.
                        continue;
                    }
                    addEntry(zos, getDisplayName(context, uri), in);
                    count++;
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Logger.error("copyFileAndZip error = %s", e.getMessage());
            return false;
        }
        Logger.debug("copyFileAndZip %s, entries = %d", target.getName(), count);
        return count > 0;
    }

    private static void addEntry(ZipOutputStream zos, String name, InputStream in) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        // Copies in 2 KB chunks: a 5000-byte stream goes in as 2048, 2048 and 904 bytes.
        byte[] data = new byte[2048];
        int len;
        while ((len = in.read(data)) != -1) {
            zos.write(data, 0, len);
        }
        zos.closeEntry();
    }

    /**
     * The display name of a content uri, or its last path segment when the provider has none.
     */
    private static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Only the first column of the first row is read; a null name falls through.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            Logger.error("getDisplayName error = %s", e.getMessage());
        }
        // String.valueOf turns a uri with no path segment into the text "null".
        return String.valueOf(uri.getLastPathSegment());
    }
}
