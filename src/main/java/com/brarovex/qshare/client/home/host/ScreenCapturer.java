/*
 * Mirrors the device screen into WebRTC as a VideoCapturer. The app's MediaProjection renders into
 * a virtual display whose surface wraps the SurfaceTextureHelper's texture, and the resulting
 * frames reach onFrame, which subclasses implement. initialize must run before startCapture,
 * because startCapture uses the helper and the observer it stores. stopCapture tears the display
 * down on the helper's thread. Format changes and rotation resize the display. After dispose, the
 * checked methods throw.
 */
package com.brarovex.qshare.client.home.host;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.view.Surface;

import com.brarovex.qshare.MyApplication;

import app.cast.AppConfig;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import logging.Logger;

/**
 * Capture the entire screen of the device through the application's MediaProjection.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class ScreenCapturer implements VideoCapturer, VideoSink {
  private static final String TAG = "b";
  private static final int DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
  /**
   * Read once from the AppConfig singleton when the class loads, then reused for every display
   * creation and resize.
   */
  private static final int VIRTUAL_DISPLAY_DPI = AppConfig.getInstance().getDisplayDpi();



  private final MediaProjection.Callback mediaProjectionCallback;

  private VirtualDisplay virtualDisplay;
  /**
   * Defaults to 20 until startCapture or changeCaptureFormat sets a rate; getFrameIntervalMS
   * clamps it to at most 20.
   */
  private int framerate = 20;
  private SurfaceTextureHelper surfaceTextureHelper;
  protected CapturerObserver capturerObserver;
  MediaProjection mediaProjection;
  protected int width;
  protected int height;
  private boolean isDisposed;



  public ScreenCapturer(MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  private void checkNotDisposed() {
    if (isDisposed) {
      throw new RuntimeException("capturer is disposed.");
    }
  }

  /**
   * Needs mediaProjection and surfaceTextureHelper set. The texture is sized first so its buffers
   * match the display's dimensions. A null display is only logged, and later callers test
   * virtualDisplay for null.
   */
  private void createVirtualDisplay() {
    surfaceTextureHelper.setTextureSize(width, height);
    virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height,
            VIRTUAL_DISPLAY_DPI,DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()),
            null, null);

    if (virtualDisplay == null){
      Logger.e("virtualDisplay == null");
    }
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
      checkNotDisposed();
      Logger.d("change width: " + width + ", height: " + height + ", framerate: " + framerate);
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    if (virtualDisplay != null) {
      // Blocks the caller until the helper's thread has run this. From Android 14 the display is
      // resized in place; on older versions it is released and recreated at the new size.
      ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), () -> {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
          surfaceTextureHelper.setTextureSize(width, height);
          virtualDisplay.resize(width,height,VIRTUAL_DISPLAY_DPI);
          return;
        }
        virtualDisplay.release();
        createVirtualDisplay();
      });
    }
  }

  @Override
  public synchronized void dispose() {
    isDisposed = true;
  }

  /**
   * Worked values: a framerate of 30 is permanently lowered to 20 and gives 50 ms. A framerate of
   * 15 gives 66 ms through integer division. A framerate of 0 or below gives 0.
   */
  public int getFrameIntervalMS(){
      if(framerate < 1){
        return 0;
      }
      if(framerate > 20){
        framerate = 20;
      }
      return 1000/framerate;
  }

  public int getFramerate() {
    return framerate;
  }


  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) {
      throw new RuntimeException("capturerObserver not set.");
    }
    this.capturerObserver = capturerObserver;

    if (surfaceTextureHelper == null) {
      throw new RuntimeException("surfaceTextureHelper not set.");
    }
    this.surfaceTextureHelper = surfaceTextureHelper;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }


  @Override
  public abstract void onFrame(VideoFrame frame) ;

  /**
   * Uses the stored width and height without changing them. With width 720 and height 1280,
   * landscape makes a 1280x720 display with frames rotated by 270 degrees, and portrait restores
   * 720x1280 with no rotation.
   */
  public void rotateDeviceScreen(boolean isPortrait){
    if(virtualDisplay == null || surfaceTextureHelper == null){
      Logger.d("virtualDisplay || surfaceTextureHelper null, return");
      return;
    }
    int newWidth;
    int newHeight;
    int frameRotation; // Rotation for the frame to correct the rotation
    if(isPortrait){
      newWidth = width;
      newHeight = height;
      frameRotation = 0;
    }else {
      // Swap the width and height for landscape devices.
      newWidth = height;
      newHeight = width;
      frameRotation = 270;
    }
    // Resize the virtual display to the new resolution
    virtualDisplay.resize(newWidth,newHeight,VIRTUAL_DISPLAY_DPI);
    surfaceTextureHelper.setTextureSize(newWidth, newHeight);
    surfaceTextureHelper.setFrameRotation(frameRotation);

    Logger.d("rotateDeviceScreen: %s", isPortrait?"Portrait":"Landscape");
  }

  @Override
  public synchronized void startCapture(
          int width,
          int height,
          int framerate) {
    Logger.d("startCapture() width: " + width + ", height: " + height);
    checkNotDisposed();
    this.width = width;
    this.height = height;
    // Fails with a NullPointerException unless initialize supplied surfaceTextureHelper and
    // capturerObserver, and unless the application already holds a projection.
    mediaProjection = MyApplication.getInstance().getMediaProjection();
    // Let MediaProjection callback use the SurfaceTextureHelper thread.
    mediaProjection.registerCallback(mediaProjectionCallback, surfaceTextureHelper.getHandler());
    createVirtualDisplay();
    // The observer is told capture has started before the helper begins delivering frames to
    // onFrame.
    capturerObserver.onCapturerStarted(true);
    surfaceTextureHelper.startListening(this);

  }

  @Override
  public synchronized void stopCapture() {
    checkNotDisposed();
    // Runs on the helper's thread and waits for it. Listening stops first so that no frame arrives
    // after the observer hears about the stop. The surface is released before the display, and the
    // field is nulled so resize paths skip it.
    ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
      @Override
      public void run() {
        surfaceTextureHelper.stopListening();
        capturerObserver.onCapturerStopped();
        // The next startCapture makes a new display and registers the callback again.
        if (virtualDisplay != null) {
          virtualDisplay.getSurface().release();
          virtualDisplay.release();
          virtualDisplay = null;
        }
        mediaProjection.unregisterCallback(mediaProjectionCallback);
      }
    });
  }
}
