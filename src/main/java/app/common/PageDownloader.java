package app.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger;

/**
 * Downloads one URL into a file on a thread of its own, started by the constructor. The listener
 * is called on that thread.
 */
public class PageDownloader {

    public interface DownloadListener {
        void onError();

        void onComplete();
    }

    public PageDownloader(final String url, final String filePath, final DownloadListener listener) {
        new Thread(() -> download(url, filePath, listener), "PageDownloader").start();
    }

    private static void download(String url, String filePath, DownloadListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.e("download %s: HTTP %d", url, connection.getResponseCode());
                listener.onError();
                return;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
            listener.onComplete();
        } catch (IOException e) {
            Logger.e("download %s failed: %s", url, e.getMessage());
            listener.onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
