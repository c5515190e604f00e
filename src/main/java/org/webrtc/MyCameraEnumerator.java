package org.webrtc;

/**
 * A camera enumerator whose capturers are MyCameraVideoCapturer, with exposure, flash and zoom
 * controls.
 */
public interface MyCameraEnumerator extends CameraEnumerator {

    @Override
    MyCameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
