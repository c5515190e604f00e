package device;

/**
 * The device's API level and screen density, read once when the app starts.
 */
public class DeviceMetrics {
    public static int apiLevel;
    public static int dpi;
}
