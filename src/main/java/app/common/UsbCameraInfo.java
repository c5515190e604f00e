/*
 * Immutable pair of a display name and an integer device id, both fixed at construction and read
 * through getters, with no checks on either value.
 */
package app.common;

/**
 * One entry of the camera picker: its display name and its device id (a USB device id, or the
 * Camera2 id of an internal camera).
 */
public class UsbCameraInfo {
    private final String name;
    private final int deviceId;

    public UsbCameraInfo(String name, int deviceId) {
        this.name = name;
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
