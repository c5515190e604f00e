/*
 * Streams the screen to a remote host. startTcp stores the size, bit rate and frame rate, starts a
 * TCP sender toward the host given by the connection manager, and subscribes to the default
 * EventBus. Encoder output arrives through onData and goes straight to the sender. Events named
 * change_cast_parameter rebuild the encoder or stop it. startTcp must run before stopTcp or any
 * recording change, since those use the sender and bus it sets.
 */
package screencast;

import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.cast.CastMessages;
import app.cast.EventMessage;
import app.cast.ConnectionManager;
import app.stream.TcpSender;

import codec.Constants;

import com.brarovex.qshare.MyApplication;

import encoding.MediaEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Logger;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScreenStreamer implements TcpSender.SenderListener, MediaEncoder.EncoderListener{

    private static final int HANDLER_CONN_SUCCESS = 0;
    private static final int HANDLER_CUT_SCREEN_SUCCESS = 1;
    private static final String CHANGE_CAST_PARAMETER = "change_cast_parameter";

    private int width, height, bitRate, frameRate;

    /**
     * Initialised with the object, so it is bound to the Looper of the thread that constructs
     * ScreenStreamer, and messages are handled on that thread.
     */
    private final CaptureHandler handler = new CaptureHandler();
    private boolean recording = false;
    private MediaEncoder encoder;
    private TcpSender tcpSender;
    private EventBus eventBus;

    public ScreenStreamer() {
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        handler.obtainMessage(HANDLER_CUT_SCREEN_SUCCESS, bitmap).sendToTarget();
    }

    @Override
    public void onConnected(String host) {
        Logger.debug("onConnSuccess");
        handler.sendEmptyMessage(HANDLER_CONN_SUCCESS);
    }

    @Override
    public void onData(byte[] buffer) {
        tcpSender.send(buffer);
    }

    @Override
    public void onEncodeFailed() {
        // stopRecording clears the encoder, so startRecording builds a fresh one from the stored
        // parameters.
        stopRecording();
        Logger.error("encode failed, restart recording");
        startRecording();
    }

    public void changeFormat(int w, int h, int bitRate, int frameRate) {
        Logger.debug("changeCaptureFormat");
        width = w;
        height = h;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        // New values take effect only by tearing down the encoder and building a new one.
        stopRecording();
        startRecording();
    }

    public boolean isRecording() {
        return recording;
    }

    public void startTcp(int w, int h, int bitRate, int fps) {
        Logger.debug("start tcp with width: " + w + ", " +
                "height: " + h + ", bitRate: " + bitRate + ", fps: " + fps);
        width = w;
        height = h;
        this.bitRate = bitRate;
        frameRate = fps;

        tcpSender = new TcpSender(this);
        tcpSender.setHost(ConnectionManager.getInstance().getHostIp());
        tcpSender.start();

        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    public void stopTcp() {
        Logger.debug("stop tcp");
        stopRecording();
        CastMessages.sendStopCallTcp("up");
        eventBus.unregister(this);
    }

    private void startRecording() {
        // Set before the projection check, so when no media projection is available nothing starts
        // while isRecording still reports true.
        recording = true;
        MediaProjection projection = MyApplication.getInstance().getMediaProjection();
        if (projection != null) {
            Logger.debug("start recording through MediaEncoder");
            encoder = new MediaEncoder(projection, width, height, Constants.ENCODER_H264)
                    .setBitRate(bitRate)
                    .setFrameRate(frameRate);

            if (encoder != null) {
                Logger.debug("startRecording");
                encoder.setListener(this);
                encoder.start();
            }
        }
    }

    private void stopRecording() {
        recording = false;
        Logger.debug("stopRecording");
        // Stops the TCP sender as well as the encoder.
        tcpSender.stop();
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    private static class CaptureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_CONN_SUCCESS:
                    Logger.debug("HANDLER_CONN_SUCCESS");
                    break;

                case HANDLER_CUT_SCREEN_SUCCESS:
                    Logger.debug("HANDLER_CUT_SCREEN_SUCCESS");
                    // Each frame is written as a PNG at quality 100 to the external storage root,
                    // named by the current time in milliseconds. Failures are logged, not
                    // rethrown.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String name = System.currentTimeMillis() + ".png";
                    try (FileOutputStream fos = new FileOutputStream(new File(path, name))) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (FileNotFoundException e) {
                        Logger.error("file not found %s", e.getMessage());
                    } catch (IOException e) {
                        Logger.exception(e);
                    }

                    break;
            }
        }
    }

    /**
     * EventBus delivers this on the Android main thread; events with other names are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage msg) {
        if (CHANGE_CAST_PARAMETER.equals(msg.getName())) {
            double ratio = msg.getRatio();
            // Parameter slot 0 holds the frame rate and slot 2 the bit rate.
            int fps = msg.getParameters()[0];
            int bitRate = msg.getParameters()[2];

            Logger.debug("change resolution: " + ratio + ", fps: " + fps);
            // Scales the current size and truncates toward zero, so ratios compound. Example:
            // 1280x720 with ratio 0.5 gives 640x360, and a second 0.5 event gives 320x180.
            int w = (int) (width * ratio);
            int h = (int) (height * ratio);

            // A frame rate of 0 stops recording and skips the format check.
            if (fps == 0) {
                Logger.debug("stop send frame");
                stopRecording();
                return;
            }

            // Rebuilds when not recording or when the size or frame rate differ. While recording,
            // a bit rate change alone does not trigger a rebuild.
            if (!recording || (width != w || height != h) || (frameRate != fps)) {
                changeFormat(w, h, bitRate, fps);
            } else {
                Logger.debug("no need to change capture format");
            }
        }
    }

}
