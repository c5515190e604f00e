/*
 * Plays an H.264 stream from a WebSocket into a TextureView. start sets the queue consumer and
 * registers the surface listener. Once the surface is available, a MediaCodec decoder is
 * configured on it and the StreamClient is created. Frames then arrive through onFrame, are
 * discarded until the first keyframe, are counted for a frame-rate log and are queued in a
 * FrameQueue of capacity 30. The queue's thread feeds each frame to the codec and renders ready
 * output to the surface. stop closes the client, codec and queue in that order, then sends a stop
 * message.
 */
package app.stream;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.cast.CastMessages;
import h264.KeyframeDetector;
import logging.Logger;

public class H264Decoder extends TextureSurfaceListener implements FrameSink {
    private final String url;
    private final String outputPath;
    private FrameQueue frameQueue;
    private MediaCodec codec;
    private FileOutputStream dumpStream;
    private StreamClient streamClient;
    private final boolean outputEnabled = false;
    private long frameCount = 0;
    private long windowStartMs = 0;
    /**
     * Only ever set to false, so once one keyframe has arrived, every later frame is accepted.
     */
    private boolean waitingKeyframe = true;


    public H264Decoder(String url, TextureView texture, String path) {
        super(texture);
        this.url = url;
        this.outputPath = path;
        this.frameQueue = new FrameQueue(30);
    }

    /**
     * The first call only opens the window and is not counted. For example, 150 further frames
     * over 5000 ms log 150 / 5.0 = 30.00 fps, and then the count and window start again from now.
     */
    private void countFrame() {
        if (windowStartMs == 0) {
            windowStartMs = System.currentTimeMillis();
            return;
        }

        frameCount++;

        long now = System.currentTimeMillis();
        long elapsed = now - windowStartMs;

        if (elapsed >= 5000) {
            float fps = frameCount / (elapsed / 1000f);
            Logger.debug("frame rate: %.2f fps", fps);

            frameCount = 0;
            windowStartMs = now;
        }
    }

    private void initDecoder(SurfaceTexture surfaceTexture) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, new Surface(surfaceTexture), null, 0);
            codec.start();
        }catch (IOException e) {
            Logger.error("initial media decoder error: %s", e.getMessage());
        }
    }

    private void feedDecoder(byte[] frame) {
        // A timeout of 0 means no wait: if no input buffer is free, the frame is logged and lost.
        int index = codec.dequeueInputBuffer(0L);
        if (index >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            buffer.put(frame, 0, frame.length);
            // Every frame is queued with the same presentation time of 1000 microseconds and no
            // flags.
            codec.queueInputBuffer(index, 0, frame.length, 1000L, 0);
        } else {
            Logger.error("dequeueInputBuffer = %d", index);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Drains only the output ready right now, rendering each buffer to the surface. A negative
        // id ends the loop, and later output is picked up on the next call.
        int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0L);
        while (outputBufferId >= 0) {
            codec.releaseOutputBuffer(outputBufferId, true);
            // next output
            outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0L);
        }
    }

    @Override
    public void onFrame(byte[] frame) {
        preprocess(frame);
        // The keyframe flag decides both when the wait ends and whether a full queue may drop the
        // frame.
        boolean keyframe = KeyframeDetector.isKeyframe(ByteBuffer.wrap(frame));
        if(keyframe && waitingKeyframe){
            waitingKeyframe = false;
        }

        if(waitingKeyframe){
            Logger.error("wait until the first keyframe");
            return;
        }
        countFrame();
        frameQueue.enqueue(keyframe, frame);
    }

    @Override
    public void start() {
        // The consumer runs on the queue's executor thread, so codec calls happen there and not on
        // the socket's thread.
        frameQueue.setConsumer(frame -> {
            feedDecoder(frame);
        });
        // The codec and the connection are created later, in onSurfaceTextureAvailable, because
        // the decoder needs the surface.
        this.texture.setSurfaceTextureListener(this);

        deleteOutputFile();
        Logger.debug("start connect to %s", url);
    }

    @Override
    public void stop() {

        // The client is closed first, which also detaches this sink, so the socket delivers no new
        // frames while the codec and queue are torn down.
        if (streamClient != null) {
            streamClient.close();
            streamClient = null;
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (frameQueue != null) {
            frameQueue.release();
            frameQueue = null;
        }

        closeOutput();

        CastMessages.sendStopCallTcp("down");
        Logger.debug("stop connect %s", url);
    }

    /**
     * If closing throws, the error is logged and dumpStream keeps its reference.
     */
    void closeOutput() {
        if (dumpStream != null) {
            try {
                dumpStream.close();
                dumpStream = null;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Removes any file at outputPath on each start and logs whether the delete succeeded.
     */
    void deleteOutputFile() {
        File file = new File(outputPath);
        if (file.exists()) {
            Logger.error("delete output file = %s", file.delete());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        this.initDecoder(st);
        CastMessages.sendStartCallTcp();

        // The StreamClient constructor connects at once, so frames may start arriving right after
        // this line.
        streamClient = new StreamClient(url, this);
    }

    void preprocess(byte[] frame) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {

    }
}
