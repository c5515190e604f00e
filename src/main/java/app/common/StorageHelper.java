package app.common;

import android.content.Context;

import com.brarovex.qshare.MyApplication;

import java.io.File;

import logging.Logger;

/**
 * Keeps the storage directory the user chose for received files.
 */
public class StorageHelper {
    private static final String PREFS_NAME = "qshare_storage";
    private static final String KEY_DIRECTORY = "directory";

    /**
     * Creates the directory when it is missing and stores its path.
     */
    public static void saveDirectory(String directory) {
        if (!new File(directory).exists() && !new File(directory).mkdirs()) {
            Logger.e("can not create directory %s", directory);
        }
        MyApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_DIRECTORY, directory).apply();
    }
}
