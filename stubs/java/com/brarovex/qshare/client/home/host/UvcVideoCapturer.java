// Stand-in for the app's USB (UVC) camera capturer, which is built on a UVC camera library that no
// reachable registry serves. There is no UVC driver here: getStrategy() is always null, which the
// caller (CameraMirrorFragment.createUvcCapturer) takes as "no USB camera capture", and no frame
// is ever delivered. Only the members that the app calls, plus org.webrtc.VideoCapturer's.
package com.brarovex.qshare.client.home.host;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public class UvcVideoCapturer implements VideoCapturer {
    private final Context context;
    private final int deviceId;
    private SurfaceViewRenderer renderer;

    public UvcVideoCapturer(Context context, int deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    /** The UVC capture strategy for deviceId: none without a UVC library. */
    public Object getStrategy() {
        return null;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
