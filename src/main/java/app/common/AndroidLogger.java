package app.common;

import android.util.Log;

import logging.Logger;

/**
 * The logger's sink on a device: each line goes to android.util.Log under the app's tag.
 */
public class AndroidLogger implements Logger.Sink {
    private static final String TAG = "qshare";

    @Override
    public void log(int priority, String message, Throwable error) {
        String text = error == null ? message : message + '\n' + Log.getStackTraceString(error);
        Log.println(priority, TAG, text == null ? "null" : text);
    }
}
