package org.webrtc;

import android.content.Context;

/**
 * Camera2Enumerator whose capturers are MyCameraVideoCapturer.
 */
public class MyCamera2Enumerator extends Camera2Enumerator implements MyCameraEnumerator {

    public MyCamera2Enumerator(Context context) {
        super(context);
    }

    @Override
    public MyCameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new MyCameraVideoCapturer(context, deviceName, eventsHandler);
    }
}
