package init;

import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.UpdateChecker;

import logging.Logger;

/**
 * App-wide set-up when the search screen starts. The app's singletons are created lazily and,
 * except SocketClient, without a lock; creating them here on the main thread, before discovery and
 * the socket callbacks run on their own threads, keeps those threads from creating a second
 * instance.
 */
public class AppInitializer {

    public static void init() {
        AppConfig.getInstance();
        ConnectionManager.getInstance();
        UpdateChecker.getInstance();
        Logger.d("app singletons ready");
    }
}
