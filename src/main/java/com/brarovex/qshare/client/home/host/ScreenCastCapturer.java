/*
 * Throttles screen frames on their way to the WebRTC observer by timestamp, forwarding a frame
 * only when it comes at least one frame interval after the last one forwarded.
 */
package com.brarovex.qshare.client.home.host;

import android.media.projection.MediaProjection;

import org.webrtc.VideoFrame;

import java.util.concurrent.TimeUnit;

/**
 * The screen capturer of a WebRTC screen cast. Frames that come sooner than the frame interval
 * after the last one passed on are dropped, so the display is sent at the capture frame rate.
 */
public class ScreenCastCapturer extends ScreenCapturer {
  private long lastFrameTimeNs;

  public ScreenCastCapturer(MediaProjection.Callback mediaProjectionCallback) {
    super(mediaProjectionCallback);
  }

  @Override
  public void onFrame(VideoFrame frame) {
    long timestampNs = frame.getTimestampNs();
    // Dropped frames leave lastFrameTimeNs unchanged. With a 100 ms interval, frames at 1000, 1060
    // and 1110 ms forward only 1000 and 1110.
    if (timestampNs - lastFrameTimeNs < TimeUnit.MILLISECONDS.toNanos(getFrameIntervalMS())) {
      return;
    }
    lastFrameTimeNs = timestampNs;
    capturerObserver.onFrameCaptured(frame);
  }
}
