/*
 * Robolectric shadows that replace the JNI entry points of the WebRTC classes named in each
 * @Implements, so their Java code runs without the native library. Every create call returns the
 * same handle 1, so handles cannot tell objects apart. The static counter and flag are shared by
 * all video sources, and tests read them to see whether capture is running and frames are coming.
 */
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Native WebRTC for the tests (with org.webrtc instrumented): the factory, peer connection, stream,
 * sources and tracks get handles, so the call's Java side is built; nothing is encoded or sent. A
 * video source tells whether its capturer runs, and counts the frames it is offered.
 */
public class NativeHandles {
    /**
     * Counts every frame offered to any video source since it was last reset.
     */
    public static final AtomicInteger frames = new AtomicInteger();
    /**
     * Volatile because nativeSetState may write it on a capture thread while a test reads it on
     * another.
     */
    public static volatile boolean capturing;

    @Implements(PeerConnectionFactory.class)
    public static class Factory {
        @Implementation
        protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, PeerConnectionFactory.Options options,
                long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, VideoEncoderFactory encoderFactory,
                VideoDecoderFactory decoderFactory, long audioProcessing, long fecController, long networkController,
                long networkStatePredictor, long neteqFactory) {
            // The factory gets handle 1 in place of a native object; the long arguments are
            // ignored.
            return new PeerConnectionFactory(1);
        }

        @Implementation
        protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
                MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
            // Any handle is accepted; no native peer connection exists behind it.
            return 1;
        }

        @Implementation
        protected static long nativeCreateLocalMediaStream(long factory, String label) {
            return 1;
        }

        @Implementation
        protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
            return 1;
        }

        @Implementation
        protected static long nativeCreateVideoTrack(long factory, String id, long source) {
            return 1;
        }

        @Implementation
        protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
            return 1;
        }

        @Implementation
        protected static long nativeCreateAudioTrack(long factory, String id, long source) {
            return 1;
        }
    }

    @Implements(PeerConnection.class)
    public static class Connection {
        @Implementation
        protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
            return 1;
        }

        /**
         * The native side holds no senders here, so the Java side always sees an empty list.
         */
        @Implementation
        protected List<RtpSender> nativeGetSenders() {
            return new ArrayList<>();
        }
    }

    @Implements(NativeAndroidVideoTrackSource.class)
    public static class Source {
        @Implementation
        protected static void nativeSetState(long source, boolean live) {
            // Live state true means the capturer runs; false means stopped.
            capturing = live;
        }

        /** The frame is counted, then dropped. */
        @Implementation
        protected static VideoProcessor.FrameAdaptationParameters nativeAdaptFrame(long source, int width, int height, int rotation, long timestampNs) {
            frames.incrementAndGet();
            // Arguments: no crop (offsets 0, full width and height), no scaling (same width and
            // height), the same timestamp, and true for drop.
            return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, timestampNs, true);
        }
    }
}
