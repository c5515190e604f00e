package org.webrtc;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import java.util.Collections;
import java.util.List;

import logging.Logger;

/**
 * A Camera2 capturer with exposure compensation, torch and digital zoom. It sits in org.webrtc
 * because its sessions are built on the library's package-private camera classes; each session
 * keeps its repeating request, which is re-issued whenever a control changes.
 */
public class MyCameraVideoCapturer extends CameraCapturer {
    /**
     * setAE takes the slider progress 0..AE_STEPS, mapped linearly on the camera's compensation
     * range; the middle is no compensation on a symmetric range.
     */
    private static final int AE_STEPS = 100;

    private final CameraManager cameraManager;
    private Session session;
    private int aeProgress = AE_STEPS / 2;
    private boolean flashOn = false;
    private float zoomLevel = 1.0f;

    public MyCameraVideoCapturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                       CameraSession.Events events, Context applicationContext,
                                       SurfaceTextureHelper surfaceTextureHelper, String cameraName,
                                       int width, int height, int framerate) {
        new Session(createSessionCallback, events, applicationContext, surfaceTextureHelper, cameraName,
                width, height, framerate);
    }

    public int getAE() {
        return aeProgress;
    }

    public void setAE(int progress) {
        aeProgress = progress;
        updateRequest();
    }

    public void setFlash(boolean enabled) {
        flashOn = enabled;
        updateRequest();
    }

    /**
     * zoom is 1 for the full sensor; getMaxZoom gives the largest value.
     */
    public void setZoomLevel(float zoom) {
        zoomLevel = zoom;
        updateRequest();
    }

    public boolean isSupportAE(Context context) {
        CameraCharacteristics characteristics = getCharacteristics(context);
        if (characteristics == null) return false;
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        return range != null && range.getUpper() > range.getLower();
    }

    public boolean isSupportFlash(Context context) {
        CameraCharacteristics characteristics = getCharacteristics(context);
        if (characteristics == null) return false;
        return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    public float getMaxZoom(Context context) {
        CameraCharacteristics characteristics = getCharacteristics(context);
        Float maxZoom = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return maxZoom == null ? 1.0f : maxZoom;
    }

    /**
     * The characteristics of the camera in use; it changes with switchCamera.
     */
    private CameraCharacteristics getCharacteristics(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager.getCameraCharacteristics(getCameraName());
        } catch (CameraAccessException e) {
            Logger.e("getCameraCharacteristics failed: %s", e.getMessage());
            return null;
        }
    }

    /**
     * The request is rebuilt on the camera thread; with no running session the values wait for
     * the next one.
     */
    private void updateRequest() {
        Session current = session;
        if (current != null) {
            current.cameraThreadHandler.post(current::applyControls);
        }
    }

    /**
     * One opened camera: a capture session into the helper's texture. Frames are turned to the
     * device orientation and mirrored for a front camera before they reach the capturer.
     */
    private class Session implements CameraSession {
        private final CreateSessionCallback callback;
        private final Events events;
        private final Context applicationContext;
        private final SurfaceTextureHelper surfaceTextureHelper;
        private final String cameraId;
        private final Handler cameraThreadHandler = new Handler();
        private CameraCharacteristics characteristics;
        private CameraEnumerationAndroid.CaptureFormat captureFormat;
        private int fpsUnitFactor;
        private int cameraOrientation;
        private boolean isFrontFacing;
        private CameraDevice cameraDevice;
        private Surface surface;
        private CameraCaptureSession captureSession;
        private CaptureRequest.Builder requestBuilder;
        private boolean running = true;
        private boolean opened = false;

        Session(CreateSessionCallback callback, Events events, Context applicationContext,
                SurfaceTextureHelper surfaceTextureHelper, String cameraId, int width, int height, int framerate) {
            this.callback = callback;
            this.events = events;
            this.applicationContext = applicationContext;
            this.surfaceTextureHelper = surfaceTextureHelper;
            this.cameraId = cameraId;
            try {
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
            } catch (CameraAccessException | IllegalArgumentException e) {
                reportError("getCameraCharacteristics(): " + e.getMessage());
                return;
            }
            cameraOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            isFrontFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    == CameraCharacteristics.LENS_FACING_FRONT;

            Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            fpsUnitFactor = Camera2Enumerator.getFpsUnitFactor(fpsRanges);
            List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges =
                    Camera2Enumerator.convertFramerates(fpsRanges, fpsUnitFactor);
            List<Size> sizes = Camera2Enumerator.getSupportedSizes(characteristics);
            if (framerateRanges.isEmpty() || sizes.isEmpty()) {
                reportError("No supported capture formats.");
                return;
            }
            Size size = CameraEnumerationAndroid.getClosestSupportedSize(sizes, width, height);
            captureFormat = new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                    CameraEnumerationAndroid.getClosestSupportedFramerateRange(framerateRanges, framerate));
            Logger.d("camera %s capture format: %s", cameraId, captureFormat);

            events.onCameraOpening();
            try {
                cameraManager.openCamera(cameraId, new CameraStateCallback(), cameraThreadHandler);
            } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
                reportError("Failed to open camera: " + e.getMessage());
            }
        }

        @Override
        public void stop() {
            if (!running) return;
            running = false;
            if (session == this) session = null;
            surfaceTextureHelper.stopListening();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

        /**
         * Before the session is set up the failure goes to the creation callback, after it to the
         * capturer's events.
         */
        private void reportError(String error) {
            Logger.e("camera error: %s", error);
            boolean wasOpened = opened;
            stop();
            if (wasOpened) {
                events.onCameraError(this, error);
            } else {
                callback.onFailure(FailureType.ERROR, error);
            }
        }

        /**
         * Issues the repeating request with the capturer's current exposure, torch and zoom.
         */
        private void applyControls() {
            if (!running || requestBuilder == null) return;
            Range<Integer> aeRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (aeRange != null && aeRange.getUpper() > aeRange.getLower()) {
                int compensation = aeRange.getLower()
                        + Math.round((float) aeProgress * (aeRange.getUpper() - aeRange.getLower()) / AE_STEPS);
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensation);
            }
            requestBuilder.set(CaptureRequest.FLASH_MODE,
                    flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            Rect activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (activeArray != null && zoomLevel >= 1.0f) {
                int cropWidth = Math.round(activeArray.width() / zoomLevel);
                int cropHeight = Math.round(activeArray.height() / zoomLevel);
                int left = activeArray.left + (activeArray.width() - cropWidth) / 2;
                int top = activeArray.top + (activeArray.height() - cropHeight) / 2;
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION,
                        new Rect(left, top, left + cropWidth, top + cropHeight));
            }
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraThreadHandler);
            } catch (CameraAccessException | IllegalStateException e) {
                Logger.e("setRepeatingRequest failed: %s", e.getMessage());
            }
        }

        private void onFrame(VideoFrame frame) {
            if (!running) return;
            // The texture holds the sensor image; the frame is turned back to it and given the
            // rotation of the device instead.
            int rotation = CameraSession.getDeviceOrientation(applicationContext);
            if (!isFrontFacing) rotation = 360 - rotation;
            VideoFrame modifiedFrame = new VideoFrame(
                    CameraSession.createTextureBufferWithModifiedTransformMatrix(
                            (TextureBufferImpl) frame.getBuffer(), isFrontFacing, -cameraOrientation),
                    (cameraOrientation + rotation) % 360, frame.getTimestampNs());
            events.onFrameCaptured(this, modifiedFrame);
            modifiedFrame.release();
        }

        private class CameraStateCallback extends CameraDevice.StateCallback {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                if (!running) {
                    camera.close();
                    return;
                }
                surfaceTextureHelper.setTextureSize(captureFormat.width, captureFormat.height);
                surface = new Surface(surfaceTextureHelper.getSurfaceTexture());
                try {
                    camera.createCaptureSession(Collections.singletonList(surface), new CaptureSessionCallback(),
                            cameraThreadHandler);
                } catch (CameraAccessException e) {
                    reportError("Failed to create capture session: " + e.getMessage());
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                boolean wasOpened = opened;
                stop();
                if (wasOpened) {
                    events.onCameraDisconnected(Session.this);
                } else {
                    callback.onFailure(FailureType.DISCONNECTED, "Camera disconnected before session was opened.");
                }
            }

            @Override
            public void onError(CameraDevice camera, int errorCode) {
                reportError("Camera device error " + errorCode);
            }

            @Override
            public void onClosed(CameraDevice camera) {
                events.onCameraClosed(Session.this);
            }
        }

        private class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
                captureSession = configured;
                try {
                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                } catch (CameraAccessException e) {
                    reportError("Failed to create capture request: " + e.getMessage());
                    return;
                }
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(captureFormat.framerate.min / fpsUnitFactor,
                                captureFormat.framerate.max / fpsUnitFactor));
                requestBuilder.addTarget(surface);
                opened = true;
                session = Session.this;
                applyControls();
                surfaceTextureHelper.startListening(Session.this::onFrame);
                callback.onDone(Session.this);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession failed) {
                failed.close();
                reportError("Failed to configure capture session.");
            }
        }
    }
}
