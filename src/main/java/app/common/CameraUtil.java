package app.common;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import logging.Logger;

/**
 * Looks up the phone's internal cameras through Camera2, and tells USB cameras from other USB
 * devices.
 */
public class CameraUtil {

    public static boolean hasFrontAndBackCamera(Context context) {
        return findCameraId(context, "front") != -1 && findCameraId(context, "back") != -1;
    }

    /**
     * facing is "front" or "back". Returns the Camera2 id of the first camera facing that way, or
     * -1 when there is none or the ids are not numbers.
     */
    public static int findCameraId(Context context, String facing) {
        int lensFacing = "front".equals(facing) ? CameraCharacteristics.LENS_FACING_FRONT
                : CameraCharacteristics.LENS_FACING_BACK;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer value = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (value != null && value == lensFacing) {
                    return Integer.parseInt(id);
                }
            }
        } catch (CameraAccessException | NumberFormatException e) {
            Logger.e("findCameraId %s failed: %s", facing, e.getMessage());
        }
        return -1;
    }

    /**
     * A USB camera is a device with a video-class interface (UVC).
     */
    public static boolean isUsbCamera(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }
}
