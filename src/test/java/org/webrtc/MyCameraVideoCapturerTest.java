/*
 * Registers two cameras in Robolectric's CameraManager, a back camera "0" with exposure
 * compensation, a flash and 4x digital zoom, and a front camera "1" with none of these. It then
 * makes a capturer for each through MyCamera2Enumerator and checks that its exposure, flash and
 * zoom answers follow the characteristics of that camera id.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The exposure, flash and zoom controls are offered only as far as the camera in use has them. */
@RunWith(RobolectricTestRunner.class)
public class MyCameraVideoCapturerTest {

    @Test
    public void controlsFollowTheCameraInUse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A range from -12 to 12 has steps on both sides of zero, so exposure can be changed.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A range of 0 to 0 gives no compensation steps at all.
        shadowOf(front).set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(0, 0));
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", back);
        shadowOf(manager).addCamera("1", front);

        // The second argument, the events handler, is passed as null.
        MyCameraVideoCapturer capturer = new MyCamera2Enumerator(context).createCapturer("0", null);
        assertTrue(capturer.isSupportAE(context));
        assertTrue(capturer.isSupportFlash(context));
        assertEquals(4f, capturer.getMaxZoom(context), 0f);

        // The front camera sets no flash or zoom key, so a missing key must read as no flash and a
        // maximum zoom of 1.
        capturer = new MyCamera2Enumerator(context).createCapturer("1", null);
        assertFalse(capturer.isSupportAE(context));
        assertFalse(capturer.isSupportFlash(context));
        assertEquals(1f, capturer.getMaxZoom(context), 0f);
    }
}
