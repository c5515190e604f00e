package logging;

import app.common.AndroidLogger;

/**
 * The app's one logger. Every call is static; a call with arguments is a {@link String#format}
 * pattern, a call without is printed as it is. Lines go to the sink that MyApplication sets
 * ({@link AndroidLogger}, which writes to android.util.Log); until then, to standard output.
 */
public final class Logger {
    /** Where the formatted lines go. */
    public interface Sink {
        void log(int priority, String message, Throwable error);
    }

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private static volatile Sink sink = (priority, message, error) -> {
        System.out.println(message);
        if (error != null) {
            error.printStackTrace(System.out);
        }
    };

    private Logger() {
    }

    public static void setSink(AndroidLogger androidLogger) {
        sink = androidLogger;
    }

    private static void log(int priority, Throwable error, String message, Object... args) {
        String text = message;
        if (args != null && args.length > 0 && message != null) {
            try {
                text = String.format(message, args);
            } catch (RuntimeException e) {
                text = message;
            }
        }
        sink.log(priority, text, error);
    }

    public static void v(String message, Object... args) {
        log(VERBOSE, null, message, args);
    }

    public static void verbose(String message, Object... args) {
        log(VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        log(DEBUG, null, message, args);
    }

    public static void debug(String message, Object... args) {
        log(DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(INFO, null, message, args);
    }

    public static void info(String message, Object... args) {
        log(INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(WARN, null, message, args);
    }

    public static void warn(String message, Object... args) {
        log(WARN, null, message, args);
    }

    public static void warning(String message, Object... args) {
        log(WARN, null, message, args);
    }

    public static void e(String message, Object... args) {
        log(ERROR, null, message, args);
    }

    public static void e(String message, Throwable error) {
        log(ERROR, error, message);
    }

    public static void error(String message, Object... args) {
        log(ERROR, null, message, args);
    }

    public static void error(Throwable error) {
        log(ERROR, error, String.valueOf(error));
    }

    public static void error(Throwable error, String message) {
        log(ERROR, error, message);
    }

    public static void exception(Throwable error) {
        log(ERROR, error, String.valueOf(error));
    }

    public static void exception(Throwable error, String message) {
        log(ERROR, error, message);
    }

    public static void logException(Throwable error) {
        log(ERROR, error, String.valueOf(error));
    }

    public static void logException(Throwable error, String message) {
        log(ERROR, error, message);
    }

    public static void f(Throwable error) {
        log(ERROR, error, String.valueOf(error));
    }
}
