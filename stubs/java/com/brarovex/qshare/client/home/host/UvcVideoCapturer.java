// Stand-in for the app's USB (UVC) camera capturer, which is built on a UVC camera library that no
// reachable registry serves. getStrategy() opens the attached USB device of deviceId through
// UsbManager (null when it is not attached or not permitted, which the caller takes as "no USB
// camera capture"). There is no UVC decoder here: while capturing, it hands the observer a grey
// NV21 frame of the asked size at the asked rate, so the call carries a picture of that shape.
// Only the members that the app calls, plus org.webrtc.VideoCapturer's.
package com.brarovex.qshare.client.home.host;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.Arrays;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class UvcVideoCapturer implements VideoCapturer {
    private final Context context;
    private final int deviceId;
    private SurfaceViewRenderer renderer;
    private UsbDeviceConnection connection;
    private CapturerObserver observer;
    private HandlerThread thread;
    private volatile boolean capturing;

    public UvcVideoCapturer(Context context, int deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    /** The open connection to the USB camera deviceId, or null. */
    public Object getStrategy() {
        if (connection == null) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (device.getDeviceId() == deviceId && manager.hasPermission(device)) {
                    connection = manager.openDevice(device);
                }
            }
        }
        return connection;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        thread = new HandlerThread("UvcCapture");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        capturing = true;
        observer.onCapturerStarted(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!capturing) return;
                VideoFrame frame = new VideoFrame(new NV21Buffer(nv21, width, height, null), 0,
                        SystemClock.elapsedRealtimeNanos());
                observer.onFrameCaptured(frame);
                frame.release();
                handler.postDelayed(this, 1000 / Math.max(1, framerate));
            }
        });
    }

    @Override
    public void stopCapture() {
        if (!capturing) return;
        capturing = false;
        thread.quitSafely();
        observer.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
