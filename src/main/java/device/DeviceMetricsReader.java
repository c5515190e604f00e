package device;

import android.content.Context;
import android.os.Build;

/**
 * Reads the values kept in DeviceMetrics.
 */
public class DeviceMetricsReader {

    public static int readApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static int readDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
