/*
 * Runs one WebRTC media session and its JSON signalling for the shared content. The constructor
 * must be called on the main thread, and it builds everything in a fixed order: the factory, then
 * the peer connection, then the local stream with capture and audio. Offers, answers and ICE
 * candidates go out through SocketClient and come back in through handleMessage, and sdpObserver
 * decides which description to send. Once ICE connects, screen-cast sessions poll outbound stats
 * every second and step the capture format down or up. EventBus events toggle the microphone and
 * change capture parameters. Teardown runs through disconnect or clearAndDisconnect, and the
 * CLOSED state makes sure only one of them runs.
 */
package com.brarovex.qshare;

import app.cast.CastMode;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import app.cast.SocketClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import logging.Logger;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.ShareUtils;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MyDefaultVideoEncoderFactory;
import org.webrtc.MyVideoDecoderFactory;
import org.webrtc.MyVideoEncoderFactory;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * An instance serves a single session. createPeerConnection is only called from the constructor,
 * and teardown disposes the factory and the peer connection, so a new session needs a new
 * instance.
 */
public class QWebRtcModule {
    /**
     * Shared by the encoder and decoder factories and by the capture texture helper, so all of
     * them work on the same GL context.
     */
    private final EglBase.Context eglContext;

    /**
     * A single worker thread that only runs the connection-state logging in onConnectionChange. It
     * is shut down at teardown.
     */
    private final ExecutorService executor;

    /**
     * True on the side that creates the offer when "ready" arrives. The other side waits for an
     * offer and answers it.
     */
    private final boolean initiator;

    private final boolean debugEnabled = false;
    private Context appContext;

    private CastMode castMode;


    /**
     * Created while the constructor runs, so it posts to that thread's looper. checkIsOnMainThread
     * in the constructor requires that to be the main thread. Observer callbacks hop onto it
     * before touching remote tracks or sending signals.
     */
    private final Handler uiHandler = new Handler();
    private PeerConnection peerConnection;
    private AudioTrack audioTrack;
    private VideoTrack localVideoTrack;

    private VideoTrack remoteVideoTrack;
    private boolean paused;
    private HandlerThread statsThread;
    private Handler statsHandler;
    private Runnable statsRunnable;

    private DataChannel dataChannel;

    /**
     * Guards the signalling sends (only CONNECTED lets candidates and offers out) and makes
     * teardown run once through the CLOSED check in disconnect and clearAndDisconnect.
     */
    private ConnectionState connectionState;
    PeerConnectionFactory.Options factoryOptions = null;
    /**
     * Overwritten in createPeerConnectionFactory: "VP8" when video is enabled and "H264"
     * otherwise. preferCodec only runs when video is enabled, so in practice it is always asked to
     * prefer VP8.
     */
    private String preferredVideoCodec = "H264";

    /**
     * Output frame rate the video source is adapted to in the default capture branch, below the 30
     * fps the capturer runs at.
     */
    private final int adaptFrameRate = 20;
    /**
     * Rate the capturer is started at, and also the maxFramerate written into every sender
     * encoding by applyMaxBitrate.
     */
    private final int captureFrameRate = 30;
    private final int zeroValue = 0;
    /**
     * Sliding window of up to five framesPerSecond samples used by adjustQualityForStats. It is
     * cleared on every quality change and when monitoring stops, so each decision uses fresh
     * samples.
     */
    private final Deque<Double> fpsWindow;

    private enum QualityLevel {DEFAULT, MID, LOW}

    /**
     * Current step of the FPS adaptation. It starts at DEFAULT and moves DEFAULT→MID→LOW, or
     * LOW→MID on recovery. No transition leads back to DEFAULT.
     */
    private QualityLevel qualityLevel;

    private PeerConnectionFactory factory;
    private MediaStream localStream;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Static, so these bounds are shared by every instance and keep the last setBitrate values
     * after a session ends. applyMaxBitrate copies them into each video encoding.
     */
    private static int minBitrate = 1000000;
    private static int maxBitrate = 4000000;
    private EventBus eventBus;


    /**
     * Options for a call.
     */
    public static final class WebRtcConfig {
        /**
         * Copied into final or public fields by the module's constructor. Changing the config
         * object afterwards has no effect on a running module.
         */
        public boolean initiator;
        public boolean enableVideoTrack;
        public boolean enableAudioTrack;
        public boolean enableDataChannel;

        /**
         * Every flag starts false, so a caller that sets nothing gets a non-initiator with no
         * local video or audio.
         */
        public WebRtcConfig() {
            initiator = false;
            enableVideoTrack = false;
            enableAudioTrack = false;
            enableDataChannel = false;
        }
    }

    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    /**
     * Callbacks arrive on WebRTC's own threads. Handlers that touch tracks or send signals post to
     * uiHandler first, and onConnectionChange only logs, through the executor.
     */
    private PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onAddStream(MediaStream stream) {
            Logger.d("onAddStream");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread because the stream can arrive after teardown has
                    // already nulled peerConnection.
                    if (peerConnection == null || paused) {
                        return;
                    }
                    // Only one audio and one video track per remote stream are accepted. Anything
                    // more is reported as an error and nothing is attached.
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        reportError("Weird-looking stream: " + stream);
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        Logger.e("remoteRender = %s", remoteSink);
                        // setRemoteRenderer only stores the sink and never attaches it to an
                        // existing track. The renderer therefore has to be set before the remote
                        // stream arrives, or the remote video stays disabled.
                        if(remoteSink != null) {
                            Logger.e("addSink(remoteRender");
                            remoteVideoTrack.addSink(remoteSink);
                            remoteVideoTrack.setEnabled(true);
                        }
                        else{
                            remoteVideoTrack.setEnabled(false);
                        }

                    }
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d("PeerConnectionState: " + newState);
                    if (newState == PeerConnection.PeerConnectionState.FAILED) {
                        Logger.e("peerConnectionState failed.");
                    } else if (newState == PeerConnection.PeerConnectionState.CLOSED) {
                        Logger.e("peerConnectionState closed.");
                    }
                }
            });
        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {}


        @Override
        public void onDataChannel(DataChannel dc) {
            Logger.d("New Data channel " + dc.label());
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Posted so that candidates are sent in order from the UI thread. sendIceCandidate
            // drops them unless the state is CONNECTED.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendRemoveCandidates(candidates);
                }
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Logger.d("SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.d("IceConnectionState: " + newState);
                    // CONNECTED notifies the owner and starts stats polling, and DISCONNECTED
                    // stops the polling. FAILED and CLOSED go to the owner's onError, but not
                    // while the socket client reports that it is reconnecting.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        Logger.d("ICE connected");
                        if (callback != null) {
                            callback.onConnected(QWebRtcModule.this);
                        }
                        startStatsMonitoring();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        Logger.d("ICE disconnected");
                        stopStatsMonitoring();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        if (!SocketClient.getInstance().reconnecting) {
                            reportFatalError("peerConnectionState failed.");
                        }
                    } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                        if (!SocketClient.getInstance().reconnecting) {
                            reportFatalError("peerConnectionState closed.");
                        }
                    }
                }
            });
        }


        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Logger.d("IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Logger.d("IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Only the reference is cleared. Any sink added in onAddStream is not removed here.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                }
            });
        }

    };
    private SdpObserver sdpObserver = new SdpObserver() {
        // Holds the one description this side creates. A second onCreateSuccess is rejected, so
        // each instance creates exactly one offer or one answer.
        private SessionDescription localSdp;

        @Override
        public void onCreateSuccess(final SessionDescription desc) {
            Logger.d("onCreateSuccess()");
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            String sdp = desc.description;

            // Codec preference is rewritten into the SDP before it is set locally, so the remote
            // side sees the same payload order that is sent out.
            if (enableVideoTrack) {
                // Set default video codec
                sdp = preferCodec(sdp, preferredVideoCodec, false);
            }

            localSdp = new SessionDescription(desc.type, sdp);

            // Registers the same observer, so its onSetSuccess decides whether this local
            // description gets sent.
            peerConnection.setLocalDescription(sdpObserver, localSdp);
            Logger.d("local sdp: " + localSdp.description);
        }

        @Override
        public void onSetSuccess() {
            Logger.d("onSetSuccess()");

            // onSetSuccess fires for both local and remote sets. The initiator sends its offer
            // after the local set, when no answer is in yet. The answerer sends after the local
            // answer is set, because the earlier remote-offer set still has no local description.
            if ((initiator && peerConnection.getRemoteDescription() == null)) {
                Logger.d("sendOfferSdp");
                sendOffer(localSdp);
            } else if ((!initiator && peerConnection.getLocalDescription() != null)) {
                Logger.d("sendAnswerSdp");
                sendAnswer(localSdp);
            }
            // Run after each set, because the sender's encodings may not exist on the first call.
            // Early calls return without effect and later ones apply the bitrate.
            applyMaxBitrate();
        }

        @Override
        public void onCreateFailure(final String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    };

    private WebRtcCallback callback;
    private MediaConstraints audioConstraints;
    private MediaConstraints offerConstraints;
    private VideoSink localSink;
    private VideoSink remoteSink;
    private RtpSender videoSender;
    private boolean clientMicEnabled = false;

    /**
     * Must run on the main thread. The flags and callback are stored before
     * createPeerConnectionFactory and createPeerConnection read them, and the capturer factories
     * on the callback are called from inside this constructor.
     */
    public QWebRtcModule(CastMode cm, QWebRtcModule.WebRtcConfig options, Context context, EglBase.Context eglContext, QWebRtcModule.WebRtcCallback callback) {
        executor = Executors.newSingleThreadScheduledExecutor();
        fpsWindow = new ArrayDeque<>();
        qualityLevel = QualityLevel.DEFAULT;

        initiator = options.initiator;
        // Assigned before the factory is built, because the encoder and decoder choice and the
        // preferred codec depend on it.
        enableVideoTrack = options.enableVideoTrack;
        enableAudioTrack = options.enableAudioTrack;

        // Starting state of the client mic. createAudioTrack uses it for non-cast modes, and the
        // enable_client_audio_track event updates it later.
        clientMicEnabled = AppConfig.getInstance().isRecording();
        this.castMode = cm;

        Logger.d("initiator: " +initiator+", enableVideoTrack: "+enableVideoTrack+", enableAudioTrack: "+enableAudioTrack);

        ThreadUtils.checkIsOnMainThread();
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        this.eglContext = eglContext;

        // The field trial string disables WebRTC's frame dropper, so the encoder does not skip
        // frames to stay under the target bitrate.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setEnableInternalTracer(debugEnabled)
                        .setFieldTrials("WebRTC-FrameDropper/Disabled/")
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        connectionState = ConnectionState.NEW;

        // Constraints must exist before createPeerConnection, which creates the audio source with
        // audioConstraints.
        createConstraints();
        createPeerConnectionFactory(context);
        createPeerConnection();

        eventBus = EventBus.getDefault();
        // Registered last, after the connection and tracks exist, so an early event does not find
        // them missing. Both teardown paths unregister it.
        eventBus.register(this);
        Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        Logging.enableLogTimeStamps();
    }

    private void createConstraints() {
        audioConstraints = new MediaConstraints();

        offerConstraints = new MediaConstraints();
        // Both receive directions are requested in the offer and reused for the answer in
        // handleMessage, even when the local side sends only one kind of media.
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    private void createPeerConnectionFactory(Context appContext) {

        paused = false;
        // The audio module is built for every session, even without an audio track, because the
        // factory builder takes it. Its error callbacks feed reportError.
        AudioDeviceModule adm = createAudioDeviceModule();
        if (factoryOptions != null) {
            Logger.d(
                    "Factory networkIgnoreMask option: %s", factoryOptions.networkIgnoreMask);
        }


        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        // With video, the default-style factories are used and VP8 is preferred. Otherwise the
        // custom factories are used with H264 preferred.
        if (enableVideoTrack) {
            encoderFactory = new MyDefaultVideoEncoderFactory(
                    eglContext, true, false);

            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            preferredVideoCodec = "VP8";

        } else {

            encoderFactory = new MyVideoEncoderFactory(
                    eglContext, true, false);
            decoderFactory = new MyVideoDecoderFactory(eglContext);
            preferredVideoCodec = "H264";

        }
        Logger.d("CodecFactory.preferredVideoCodec = %s", preferredVideoCodec);
        Logger.d("enableVideoTrack = %s", enableVideoTrack);

        // A fresh options object replaces the field each time. The networkIgnoreMask logged above
        // is therefore the value from before this call, and null on first construction.
        factoryOptions = new PeerConnectionFactory.Options();

        factoryOptions.disableNetworkMonitor = true;
        factoryOptions.networkIgnoreMask = 0;

        factory =
                PeerConnectionFactory.builder()
                        .setOptions(factoryOptions)
                        .setAudioDeviceModule(adm)
                        .setVideoEncoderFactory(encoderFactory)
                        .setVideoDecoderFactory(decoderFactory)
                        .createPeerConnectionFactory();
        Logger.d("Peer connection factory created.");
        // Released right after the factory is built, following the usual pattern for this library.
        adm.release();

    }

    /**
     * Creates the capture thread's texture helper before initialize, because the capturer delivers
     * frames through it into the source's observer. The track it returns is also kept in
     * localVideoTrack for renderers and later stream edits.
     */
    private VideoTrack startVideoCapture(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
        videoSource = factory.createVideoSource(videoCapturer.isScreencast());

        // For screen cast to a high-resolution host, the source adapts to the display size
        // in both orientations at 30 fps. Otherwise output is held to 1920x1080 at 20 fps.
        if (ConnectionManager.getInstance().getHostInfo().getIsHighResolution() && castMode == CastMode.WEB_RTC_CAST) {
            int w = AppConfig.getInstance().getDisplayWidth();
            int h = AppConfig.getInstance().getDisplayHeight();
            // Example: a 2400x1080 display gives targets of 2400x1080 landscape and 1080x2400
            // portrait at 30 fps. The capture below is then started as 1080 wide by 2400 high.
            videoSource.adaptOutputFormat(w, h, h, w, captureFrameRate);

            videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
            videoCapturer.startCapture(h, w, captureFrameRate);
        } else {
            videoSource.adaptOutputFormat(1920, 1080, adaptFrameRate);

            videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
            // Capture runs at 30 fps and the source adapts the output down to 20 fps and at most
            // 1920x1080.
            videoCapturer.startCapture(1920, 1080, captureFrameRate);

        }
        this.localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);

        localVideoTrack.setEnabled(true);

        return localVideoTrack;
    }

    /**
     * Scans every sender and keeps the last one carrying a video track. It stays null when video
     * is disabled, which makes applyMaxBitrate a no-op.
     */
    private void findVideoSender() {
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {
                    Logger.d("Found video sender.");
                    videoSender = sender;
                }
            }
        }
    }

    private void createPeerConnection() {

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // The ICE server list is empty, so only locally gathered candidates are exchanged.
        // GATHER_CONTINUALLY keeps gathering them as networks change, which can trigger
        // onIceCandidatesRemoved.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        // Plan B semantics are what make addStream/removeStream and onAddStream/onRemoveStream
        // usable here.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
        rtcConfig.enableCpuOveruseDetection = false;

        peerConnection = factory.createPeerConnection(rtcConfig, peerObserver);
        // Arguments are min, start and max bits per second: 300 kbps, 2 Mbps and 8.5 Mbps.
        // setBitrate later overrides the per-encoding bounds.
        peerConnection.setBitrate(300000, 2000000, 8500000);

        // localStream and factory belong to this instance and are disposed at its teardown, so a
        // new instance builds its own stream with new tracks.
        if (localStream == null) {
            localStream = factory.createLocalMediaStream("ARDAMS");
            if (enableVideoTrack && castMode == CastMode.WEB_RTC_CAMERA_EXTERNAL) {
                localStream.addTrack(startVideoCapture(callback.createExternalCapturer()));
            } else if(enableVideoTrack) {
                localStream.addTrack(startVideoCapture(callback.createCameraCapturer()));
            }
            if (enableAudioTrack) {
                localStream.addTrack(createAudioTrack());
            }
        } else {
            Logger.d("use previous media stream");
        }
        // Senders only exist once the stream is added, so findVideoSender has to come after
        // addStream.
        peerConnection.addStream(localStream);
        findVideoSender();

    }

    /**
     * Turns the checked JSONException into an unchecked one, so signal builders do not need try
     * blocks. A failed put surfaces as a RuntimeException.
     */
    private static void putJsonField(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Attaches immediately if the local track already exists. The sink is also kept so that
     * closeStream can detach it.
     */
    public void setLocalRenderer(SurfaceViewRenderer localRender) {
        localSink = localRender;
        VideoTrack videoTrack = localVideoTrack;
        if (videoTrack != null) {
            videoTrack.addSink(localRender);
        }
    }
    public void setRemoteRenderer(SurfaceViewRenderer remoteRender) {
        remoteSink = remoteRender;
    }

    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    private static final String logTag = QWebRtcModule.class.getSimpleName();

    /**
     * Callbacks for connection events.
     */
    public interface WebRtcCallback {
        void onConnected(QWebRtcModule client);

        VideoCapturer createExternalCapturer();

        VideoCapturer createCameraCapturer();

        void onError();

        void onClosed(QWebRtcModule client, boolean fromPeer);
    }

    public static Boolean defaultOn = false;
    public static Boolean sIsMediaShare = false;

    /**
     * callback is nulled after the first call, so onClosed is delivered at most once.
     */
    private void notifyCallbackOnClose(final boolean fromPeer) {
        if (callback != null) {
            callback.onClosed(QWebRtcModule.this, fromPeer);
            callback = null;
        }
    }

    /**
     * Each step is guarded separately, so a failing bye or close does not stop capture, audio or
     * executor cleanup. The stream, capture and factory are disposed once the peer connection is.
     */
    private void closeAll(final boolean fromPeer) {
        // Sent first, so the peer is told before the connection disappears.
        try {
            sendBye();
        } catch (Exception e) {
            Logger.e("sendBye error: %s", e.getMessage());
        }
        stopStatsMonitoring();
        try {
            closePeerConnection();
        } catch (Exception e) {
            Logger.e("closeInternal error: %s", e.getMessage());
        }
        if (localStream != null) {
            // Disposes the stream's tracks too, the audio track among them.
            localStream.dispose();
            localStream = null;
            // Dropped here so the audioTrack block below does not dispose a track the stream has
            // already disposed.
            audioTrack = null;
        }
        if (enableVideoTrack) {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Logger.e("stop video capture error: %s", e.getMessage());
                }
                videoCapturer.dispose();
            }
        }
        disposeCapture();
        if (audioTrack != null) {
            audioTrack.setEnabled(false);
            audioTrack.dispose();
            audioTrack = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        disposeFactory();

        // shutdown lets the already queued logging tasks finish but accepts no new ones. A late
        // onConnectionChange after this would be rejected by the executor.
        if (executor != null) {
            executor.shutdown();
        }
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            Logger.e("EventBus unregister error: %s", e.getMessage());
        }
        if (callback != null) {
            // closeAll runs on the disconnect thread, so onClosed is posted back to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> notifyCallbackOnClose(fromPeer));
        }
    }

    /**
     * After capture has stopped: the video source and the capture thread's texture helper.
     */
    private void disposeCapture() {
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    /**
     * Last, once everything built on the factory is disposed; this ends its native threads.
     */
    private void disposeFactory() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    /**
     * Only stops frames. The capturer, source and track stay alive, and teardown still disposes
     * them.
     */
    public void stopCapture() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Logger.e("stop video capture error: %s", e.getMessage());
            }
        }
    }

    /**
     * Posted from handleMessage, so a bye or stopCall received mid-handling tears down on the UI
     * thread after the handler returns.
     */
    private void disconnectDeferred(boolean fromPeer) {
        disconnect(fromPeer);
    }

    /**
     * Moves the given codec's payload type to the front of the first m= line of that media kind.
     * Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with "a=rtpmap:98 VP8/90000" becomes
     * "m=video 9 UDP/TLS/RTP/SAVPF 98 96 97". If the m-line or the rtpmap is missing, the SDP is
     * returned unchanged.
     */
    private static String preferCodec(String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;

        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding parameters>]
        String rtpmapPattern = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // Matches the whole line, so "VP8" does not match a longer encoding name that only starts
        // with it. The first group captures the payload type number.
        Pattern codecPattern = Pattern.compile(rtpmapPattern);
        String mediaDescription = isAudio ? "m=audio " : "m=video ";

        // Stops as soon as both the m-line and the payload type are found. The first m-line of the
        // kind wins, and any later rtpmap match overwrites the earlier one until then.
        for (int i = 0; i < lines.length && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
            } else {
                Matcher codecMatcher = codecPattern.matcher(lines[i]);
                if (codecMatcher.matches()) {
                    codecRtpMap = codecMatcher.group(1);
                }
            }
        }

        if (mLineIndex == -1) {
            Logger.w("No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Logger.w("No rtpMap for %s", codec);
            return sdpDescription;
        }
        Logger.d("Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
        // An m-line needs at least media, port, protocol and one format. Anything with three or
        // fewer parts is logged and left alone.
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            // Keeps every other format in its original order and skips the moved payload type, so
            // it appears only once.
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Logger.d("Change media description: %s", lines[mLineIndex]);
        } else {
            Logger.e("Wrong SDP media description format: %s", lines[mLineIndex]);
        }
        // The output is rejoined with CRLF after every line, including the last one.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Both branches keep the aspect at 16:9 and change the pixel size only: 1280x720 for low
     * resolution, 1920x1080 otherwise. The frame rate comes from the caller.
     */
    private void adjustCaptureFormat(int newFps, boolean isLowerResolution) {
        Logger.d("adjustFormat, new FPS: " + newFps + ", useLowResolution:" + isLowerResolution);
        if (isLowerResolution) {
            videoSource.adaptOutputFormat(1280, 720, newFps);
        } else {
            videoSource.adaptOutputFormat(1920, 1080, newFps);
        }

    }

    /**
     * Runs inside the stats callback for video outbound-rtp entries. The adaptation only moves one
     * step per full window of five samples.
     */
    private void adjustQualityForStats(RTCStats stats) {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // Samples taken with the screen off are not added, so a dark screen does not count as
        // dropped frames.
        if (powerManager == null || !powerManager.isInteractive()) {
            Logger.d("Screen is off, skipping stats check.");
            return;
        }

        // The reported framesPerSecond is parsed as a double. It is appended before the size
        // check, so the window fills across calls.
        double currentFps = ShareUtils.parseDoubleSafe(stats.getMembers().get("framesPerSecond"));

        fpsWindow.addLast(currentFps);

        // For the first four samples this returns early. From the fifth sample on, each new sample
        // pushes the window past five and the oldest is dropped, keeping exactly five.
        if (fpsWindow.size() < 5) {
            Logger.w("FPS window is not full yet.");
            return;
        }

        if (fpsWindow.size() > 5) {
            fpsWindow.removeFirst();
        }

        // Example: samples 18, 16, 15, 16 and 16 average 16.2, which is below 16.5, so a DEFAULT
        // session drops to MID at 13 fps and full 1080p.
        double averageFps = fpsWindow.stream().mapToDouble(Double::doubleValue).average().orElse(currentFps);
        Logger.d("State: %s, currentFps: %.1f, AvgFPS: %.1f", qualityLevel, currentFps, averageFps);

        switch (qualityLevel) {
            case DEFAULT:
                if (averageFps < 16.5) {
                    Logger.w("Downgrading to MID. Reason: avgFps(%.1f)", averageFps);
                    adjustCaptureFormat(13, false);
                    qualityLevel = QualityLevel.MID;
                    fpsWindow.clear();
                }
                break;

            case MID:
                // MID falls to LOW, which is 1280x720 at 15 fps, only when the average goes under
                // 11. The gap between thresholds keeps the level from flipping on every window.
                if (averageFps < 11.0) {
                    Logger.w("Downgrading to LOW. Reason: avgFps(%.1f)", averageFps);
                    adjustCaptureFormat(15, true);
                    qualityLevel = QualityLevel.LOW;
                    fpsWindow.clear();
                }
                break;

            case LOW:
                // LOW returns to MID once the average reaches 15. There is no branch that climbs
                // from MID back to DEFAULT.
                if (averageFps >= 15.0) {
                    Logger.i("Upgrading to MID. Performance has recovered.");
                    adjustCaptureFormat(13, false);
                    qualityLevel = QualityLevel.MID;
                    fpsWindow.clear();
                }
                break;
        }
    }

    /**
     * Used by closeAll. The data channel goes first, then the stream is detached before the
     * connection is disposed. The stream itself is disposed later by the caller.
     */
    private void closePeerConnection() {
        Logger.d("closeInternal()");

        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            peerConnection.removeStream(localStream);
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    /**
     * Order matters. The stream is detached and stripped of video tracks before the peer
     * connection is disposed. Only then are the stream and the texture helper disposed.
     */
    private void closeStream() {
        Logger.d("closeStreamInternal()");

        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        if (peerConnection != null) {
            if (localStream != null) {
                peerConnection.removeStream(localStream);
                // Iterate over a copy: removeTrack modifies videoTracks.
                for(VideoTrack videoTrack : new ArrayList<>(localStream.videoTracks)){
                    localStream.removeTrack(videoTrack);
                }
                // The local renderer is detached so it no longer receives frames from a track that
                // is leaving the stream.
                if(localVideoTrack!= null && localSink != null)  localVideoTrack.removeSink(localSink);
            }
            peerConnection.dispose();
            peerConnection = null;
        }
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    private boolean hostMicEnabled = false;
    public boolean enableVideoTrack;
    public boolean enableAudioTrack;

    /**
     * The source is kept in a field so teardown can dispose it separately from the track.
     */
    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);

        audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);

        // In WEB_RTC_CAST the track starts enabled, since this method only runs when
        // enableAudioTrack is true. Other modes start it from the client mic setting. Later
        // onEvent calls override this with the host flag.
        if (castMode == CastMode.WEB_RTC_CAST) {
            audioTrack.setEnabled(enableAudioTrack);
        } else {
            audioTrack.setEnabled(clientMicEnabled);
        }
        return audioTrack;
    }

    /**
     * Any record or playback error reported by the audio module goes through reportError. That
     * only moves the state to ERROR and does not notify the callback or tear anything down.
     */
    AudioDeviceModule createAudioDeviceModule() {
        Logger.w("External OpenSLES ADM not implemented yet.");

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback =
                new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    @Override
                    public void onWebRtcAudioRecordError(String errorMessage) {
                        Logger.e("onWebRtcAudioRecordError: %s", errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordInitError(String errorMessage) {
                        Logger.e("onWebRtcAudioRecordInitError: %s", errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioRecordStartError(
                            JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                        Logger.e("onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
                        reportError(errorMessage);
                    }
                };

        // Set audio track error callbacks.
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Logger.e("onWebRtcAudioTrackError: %s", errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Logger.e("onWebRtcAudioTrackInitError: %s", errorMessage);
                        reportError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode,
                                                             String errorMessage) {
                        Logger.e("onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                        reportError(errorMessage);
                    }
                };

        // The served JavaAudioDeviceModule cannot record from a media projection, so every mode,
        // screen cast included, records the microphone.
        return JavaAudioDeviceModule.builder(appContext)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .createAudioDeviceModule();
    }

    /**
     * The check and the switch to CLOSED happen inside one synchronized block, so concurrent
     * calls, and clearAndDisconnect, cannot both tear down. closeAll then runs on its own thread
     * and the caller returns at once.
     */
    public void disconnect(boolean fromPeer) {
        synchronized (this) {
            if (connectionState == ConnectionState.CLOSED) {
                Logger.d("disconnect() is CLOSED, return");
                return;
            }
            connectionState = ConnectionState.CLOSED;
        }
        Logger.d("disconnect()");
        new Thread(() -> closeAll(fromPeer), "WebRTC-Disconnect-Thread").start();
    }

    /**
     * Signalling messages from the socket. The return value is true only for "bye" and "stopCall".
     * Every other handled type, including offer and answer, returns false. JSON errors are
     * reported and also return false.
     */
    public boolean handleMessage(JSONObject json) {
        // Messages that arrive after teardown has started or finished are ignored.
        if (peerConnection == null || connectionState == ConnectionState.CLOSED) {
            Logger.e("connection closed, ignore handleMessage");
            return false;
        }
        try {
            String type = json.optString("type");
            if (type.equals("ready")) {
                if (initiator) {
                    // Set before createOffer, because sendOffer refuses to send unless the state
                    // is CONNECTED.
                    connectionState = ConnectionState.CONNECTED; // to connected
                    peerConnection.createOffer(sdpObserver, offerConstraints);
                }
            } else if (type.equals("candidate")) {
                IceCandidate candidate = parseIceCandidate(json);
                peerConnection.addIceCandidate(candidate);
            } else if (type.equals("remove-candidates")) {
                JSONArray candidateArray = json.getJSONArray("candidates");
                IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                for (int i = 0; i < candidateArray.length(); ++i) {
                    candidates[i] = parseIceCandidate(candidateArray.getJSONObject(i));
                }
                peerConnection.removeIceCandidates(candidates);
            } else if (type.equals("answer")) {
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                peerConnection.setRemoteDescription(sdpObserver, sdp);
                Logger.d("remote sdp: " + sdp.description);
            } else if (type.equals("offer")) {
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                peerConnection.setRemoteDescription(sdpObserver, sdp);
                // The offer constraints are reused for the answer. The state becomes CONNECTED
                // here so that locally gathered candidates can be sent out.
                peerConnection.createAnswer(sdpObserver, offerConstraints);
                // to connected
                connectionState = ConnectionState.CONNECTED;
                Logger.d("remote sdp: %s", sdp.description);
            }

            // Checked apart from the chain above, because these types end the session rather than
            // feed the connection. Mirror mode ignores them and still reports them as handled.
            if (type.equals("bye") || type.equals("stopCall")) {
                if (castMode.equals(CastMode.WEB_RTC_MIRROR)) {
                    Logger.d("received client %s message, but ignore it ", type);
                } else {
                    Logger.d("received client %s message", type);
                    // Only "stopCall" counts as closed by the peer. A plain "bye" reaches onClosed
                    // with fromPeer false.
                    boolean fromPeer = type.equals("stopCall");
                    uiHandler.post(() -> disconnectDeferred(fromPeer));
                }
                return true;
            }
            return false;
        } catch (JSONException e) {
            reportError("TCP message JSON parsing error: " + e);
        }
        return false;
    }

    /**
     * Field mapping is id → sdpMid, label → sdpMLineIndex and candidate → sdp, the inverse of
     * iceCandidateToJson.
     */
    private static IceCandidate parseIceCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    private static JSONObject iceCandidateToJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        putJsonField(json, "label", candidate.sdpMLineIndex);
        putJsonField(json, "id", candidate.sdpMid);
        putJsonField(json, "candidate", candidate.sdp);
        return json;
    }


    // Send Ice candidate to the other participant.
    public void sendIceCandidate(final IceCandidate candidate) {
        // The message is built first, but it is only sent in CONNECTED. Any earlier candidate is
        // dropped, and reportError moves the state to ERROR, after which later sends are refused
        // as well.
        JSONObject json = new JSONObject();
        putJsonField(json, "type", "candidate");
        putJsonField(json, "label", candidate.sdpMLineIndex);
        putJsonField(json, "id", candidate.sdpMid);
        putJsonField(json, "candidate", candidate.sdp);
        if (connectionState != ConnectionState.CONNECTED) {
            reportError("Sending ICE candidate in non connected state.");
            return;
        }
        sendSignal(json);
    }

    // Send removed ICE candidates to the other participant.
    public void sendRemoveCandidates(final IceCandidate[] candidates) {
        JSONObject json = new JSONObject();
        putJsonField(json, "type", "remove-candidates");
        JSONArray jsonArray = new JSONArray();
        for (final IceCandidate candidate : candidates) {
            jsonArray.put(iceCandidateToJson(candidate));
        }
        putJsonField(json, "candidates", jsonArray);
        if (connectionState != ConnectionState.CONNECTED) {
            reportError("Sending ICE candidate removals in non connected state.");
            return;
        }
        sendSignal(json);
    }

    // Send offer SDP to the other participant.
    public void sendOffer(final SessionDescription sessionDescription) {
        // The initiator passes this check because handleMessage sets CONNECTED when "ready"
        // arrives.
        if (connectionState != ConnectionState.CONNECTED) {
            reportError("Sending offer SDP in non connected state.");
            return;
        }

        JSONObject json = new JSONObject();
        putJsonField(json, "sdp", sessionDescription.description);
        putJsonField(json, "type", "offer");

        sendSignal(json);
    }

    // Send answer SDP to the other participant.
    public void sendAnswer(final SessionDescription sessionDescription) {
        // No state check here. The answerer already became CONNECTED when it handled the offer.
        JSONObject json = new JSONObject();
        putJsonField(json, "sdp", sessionDescription.description);
        putJsonField(json, "type", "answer");
        sendSignal(json);
    }

    /**
     * Every outgoing signal goes through the shared socket client's sendJson.
     */
    private void sendSignal(JSONObject json) {
        SocketClient.getInstance().sendJson(json);
    }

    // Send Bye to the other participant.
    public void sendBye() {
        // Sent whatever the connection state is. closeAll catches anything it throws, but
        // clearAndDisconnect does not.
        JSONObject json = new JSONObject();
        putJsonField(json, "type", "bye");
        sendSignal(json);
        Logger.d("sendBye");
    }

    // --------------------------------------------------------------------
    // Helper functions.
    private void reportError(final String errorMessage) {
        Logger.e(errorMessage);
        if (connectionState != ConnectionState.ERROR) {
            connectionState = ConnectionState.ERROR;
        }
    }

    /**
     * Notifies the owner through onError. The connection state is left unchanged, so the owner
     * decides whether to disconnect.
     */
    public void reportFatalError(final String errorMessage) {
        Logger.w(errorMessage);
        if (callback != null) {
            callback.onError();
        }
    }

    /**
     * The contains check makes a repeated call harmless. Re-adding the track lets
     * change_cast_parameter resume video after a zero-fps request removed it.
     */
    private void addVideoTrackToStream() {
        if (localStream != null && localVideoTrack != null) {
            if (!localStream.videoTracks.contains(localVideoTrack)) {
                localStream.addTrack(localVideoTrack);
                Logger.d("Video track ADDED to MediaStream.");
            } else {
                Logger.d("Video track already exists in MediaStream.");
            }
        }
    }

    /**
     * Used when change_cast_parameter asks for 0 fps. The capturer keeps running and only the
     * stream loses the track.
     */
    private void removeVideoTrackFromStream() {
        if (localStream != null && localVideoTrack != null) {
            localStream.removeTrack(localVideoTrack);
            Logger.d("Video track REMOVED from MediaStream.");
        }
    }

    public void setBitrate(int min, int max) {
        Logger.d("change bitrate from: " + min + " to " + max);
        // Stored in the static fields first, so a call that applyMaxBitrate ignores, for example
        // before encodings exist, still takes effect on its next run.
        minBitrate = min;
        maxBitrate = max;
        applyMaxBitrate();
    }

    /**
     * Applies the static min and max bitrate and a 30 fps cap to every encoding of the video
     * sender. It does nothing while paused, before the sender exists, or before encodings are
     * populated. It is retried on the next onSetSuccess or setBitrate.
     */
    public void applyMaxBitrate() {
        // Returns quietly until a video sender exists, which means video sessions only, after
        // addStream.
        if (peerConnection == null || videoSender == null || paused) {
            return;
        }
        Logger.d("Requested max video bitrate: %s", zeroValue);
        if (videoSender == null) {
            Logger.w("Sender is not ready.");
            return;
        }

        // getParameters returns a copy. Changes only take effect through the setParameters call
        // below, which returns false on rejection.
        RtpParameters parameters = videoSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Logger.w("RtpParameters are not ready.");
            return;
        }
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.minBitrateBps = minBitrate;
            encoding.maxBitrateBps = maxBitrate;
            // Every encoding gets the same bounds and the 30 fps cap. Example: setBitrate(1000000,
            // 4000000) gives each encoding 1–4 Mbps.
            encoding.maxFramerate = captureFrameRate;
        }

        if (!videoSender.setParameters(parameters)) {
            Logger.e("RtpSender.setParameters failed.");
        }
        Logger.d("Configured max video bitrate to: %s", zeroValue);
    }


    /**
     * Only WEB_RTC_CAST sessions are polled. It is called when ICE connects, and with no peer
     * connection it only clears any earlier polling.
     */
    public void startStatsMonitoring() {
        if(castMode != CastMode.WEB_RTC_CAST){
            return;
        }
        // One stats request per second.
        final int INTERVAL_MILLIS = 1000;
        if (peerConnection == null) {
            stopStatsMonitoring();
            return;
        }

        // 初始化 WebRTC 统计监控线程
        if (statsThread == null) {
            statsThread = new HandlerThread("WebRTCStatsThread");
            statsThread.start();
            statsHandler = new Handler(statsThread.getLooper());
        }


        // Each run requests stats and reschedules itself on the stats thread. It keeps going until
        // stopStatsMonitoring removes it or the peer connection is gone.
        statsRunnable = new Runnable() {
            @Override
            public void run() {
                // Teardown nulls peerConnection from another thread, so this check ends the loop
                // once the connection has been closed.
                if (peerConnection == null) {
                    Logger.e("PeerConnection is unexpectedly null inside statsRunnable. Stopping monitoring.");
                    stopStatsMonitoring();
                    return;
                }

                // 获取 WebRTC 连接的统计信息
                peerConnection.getStats(report -> logOutboundStats(report));
                statsHandler.postDelayed(this, INTERVAL_MILLIS);
            }

            // Logs each outbound RTP entry. For video it also feeds adjustQualityForStats.
            private void logOutboundStats(RTCStatsReport report) {
                for (RTCStats stats : report.getStatsMap().values()) {
                    if ("outbound-rtp".equals(stats.getType())) {
                        Object kind = stats.getMembers().get("kind");
                        Object bytesSent = stats.getMembers().get("bytesSent");
                        Object packetsSent = stats.getMembers().get("packetsSent");
                        Object packetsLost = stats.getMembers().get("packetsLost");
                        Object framesSent = stats.getMembers().get("framesSent");
                        Object frameWidth = stats.getMembers().get("frameWidth");
                        Object frameHeight = stats.getMembers().get("frameHeight");
                        Object framesPerSecond = stats.getMembers().get("framesPerSecond");
                        Object framesEncoded = stats.getMembers().get("framesEncoded");
                        Object keyFramesEncoded = stats.getMembers().get("keyFramesEncoded");

                        StringBuilder log = new StringBuilder();
                        log.append("WebRTC Stats (outbound-rtp): ");
                        log.append("kind=").append(kind).append(", ");
                        log.append("bytesSent=").append(bytesSent).append(", ");
                        log.append("packetsSent=").append(packetsSent).append(", ");
                        log.append("packetsLost=").append(packetsLost).append(", ");
                        if ("video".equals(kind)) {
                            log.append("framesSent=").append(framesSent).append(", ");
                            log.append("frameWidth=").append(frameWidth).append(", ");
                            log.append("frameHeight=").append(frameHeight).append(", ");
                            log.append("framesPerSecond=").append(framesPerSecond).append(", ");
                            log.append("framesEncoded=").append(framesEncoded).append(", ");
                            log.append("keyFramesEncoded=").append(keyFramesEncoded);

                            // Adaptation only runs on API level 33 and below, and only once
                            // framesSent is nonzero, so an idle start does not fill the window
                            // with zeros.
                            if (Build.VERSION.SDK_INT <= 33 && ShareUtils.parseDoubleSafe(stats.getMembers().get("framesSent")) != 0.0) {
                                adjustQualityForStats(stats);
                            }
                            Logger.d(log.toString());
                        } else {
                            log.append("framesSent=").append("N/A");
                            Logger.d(log.toString());
                        }

                    }
                }
            }
        };

        statsHandler.post(statsRunnable);
    }

    /**
     * Removing the pending runnable and quitting the thread together stop the loop. quitSafely
     * lets any message already due finish first.
     */
    public void stopStatsMonitoring() {
        if (statsHandler != null && statsRunnable != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }

        if (statsThread != null) {
            // The thread and handler are dropped so the next startStatsMonitoring builds new ones.
            statsThread.quitSafely();
            statsThread = null;
            statsHandler = null;
        }
        if (fpsWindow != null)
            fpsWindow.clear();
    }


    /**
     * Delivered on an EventBus background thread, so these branches run apart from the UI and
     * stats threads.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(EventMessage profileOption) {
        switch (profileOption.getName()) {
            // Cast mode follows the host flag alone. Other modes need both flags. Example: client
            // on and host off leaves the track disabled.
            case "enable_client_audio_track":
                clientMicEnabled = profileOption.isEnabled();
                if (audioTrack == null) {
                    // A session built without audio keeps only the flag.
                    break;
                }
                if (castMode == CastMode.WEB_RTC_CAST) {
                    audioTrack.setEnabled(hostMicEnabled);
                } else {
                    audioTrack.setEnabled(clientMicEnabled && hostMicEnabled);
                }

                break;
            case "enable_host_audio_track":

                // hostMicEnabled starts false, so non-cast audio stays off until the host enables
                // it, even if the client mic was on at start.
                hostMicEnabled = profileOption.isEnabled();
                Logger.d("mIsHostEnableMic = " + hostMicEnabled + ", mIsClientEnableMic = " + clientMicEnabled);
                if (audioTrack == null) {
                    break;
                }
                if (castMode == CastMode.WEB_RTC_CAST) {
                    audioTrack.setEnabled(hostMicEnabled);
                } else {
                    audioTrack.setEnabled(clientMicEnabled && hostMicEnabled);
                }
                break;
            case "change_cast_parameter":
                final double scaleRatio = profileOption.getRatio();
                // The parameters array is read as [fps, min bitrate, max bitrate]. These locals shadow
                // the static bitrate fields until setBitrate copies them over.
                final int newFps = profileOption.getParameters()[0];
                final int minBitrate = profileOption.getParameters()[1];
                final int maxBitrate = profileOption.getParameters()[2];

                Logger.d("change resolution: " + scaleRatio + ", fps: " + newFps);
                int newWidth = 1920;
                int newHeight = 1080;
                // The display size is only used to pick between the fixed 1080p frame and the
                // scaled one. The 16:9 shape of the frame never changes.
                int screenWidth = AppConfig.getInstance().getDisplayWidth();
                int screenHeight = AppConfig.getInstance().getDisplayHeight();

                // Long side over short side, so portrait and landscape give the same value of at
                // least 1.
                float screenAspectRatio = screenWidth > screenHeight ? (float) screenWidth / (float) screenHeight
                        : (float) screenHeight / (float) screenWidth;
                Logger.d("screenWidth: " + screenWidth + ", screenHeight: " + screenHeight);
                Logger.d("screenAspectRatio: %s", screenAspectRatio);

                // Scaling applies when the ratio is exactly 16:9 or wider than 2.2222223. Example:
                // a 1920x1080 screen with ratio 0.75 gets 1440x810, while a 2340x1080 screen
                // (ratio about 2.17) keeps 1920x1080.
                if (!(screenAspectRatio <= 2.2222223f && screenAspectRatio != 1.7777778f)) {
                    newWidth = (int) (1920.0 * scaleRatio);
                    newHeight = (int) (1080.0 * scaleRatio);
                }

                // Floor for scaled frames. Example: ratio 0.4 gives 768 wide, which is raised to
                // 960x540.
                if (newWidth < 960) {
                    newWidth = 960;
                    newHeight = 540; // 960 * 1080 / 1920
                }

                // A nonzero fps reformats the capturer, puts the track back and applies the new
                // bitrate bounds. A zero fps only removes the track from the stream.
                if (newFps != 0) {
                    videoCapturer.changeCaptureFormat(newWidth, newHeight, newFps);
                    addVideoTrackToStream();
                    setBitrate(minBitrate, maxBitrate);
                } else {
                    removeVideoTrackFromStream();
                }
                break;
        }
    }

    /**
     * Synchronous teardown on the calling thread. Unlike disconnect, it calls onClosed directly
     * with fromPeer false.
     */
    public void clearAndDisconnect() {
        // Same single-run guard as disconnect. Whichever call sets CLOSED first does the teardown.
        synchronized (this) {
            if (connectionState == ConnectionState.CLOSED) {
                Logger.d("clearAndDisconnect() is CLOSED, return");
                return;
            }
            connectionState = ConnectionState.CLOSED;
        }
        Logger.d("clearAndDisconnect()");
        // Unlike closeAll, a failure in sendBye is not caught here and would stop the rest of this
        // teardown.
        sendBye();
        stopStatsMonitoring();
        // The capturer stops on the texture helper's thread, which closing the stream ends.
        if (enableVideoTrack) {
            if (videoCapturer != null) {
                try {
                    videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    Logger.e("stop video capture error: %s", e.getMessage());
                }
                videoCapturer.dispose();
            }
        }
        // closeStream disposes the stream, and with it any audio track it still holds, before the
        // audioTrack block below runs.
        closeStream();
        localStream = null;
        disposeCapture();
        if (audioTrack != null) {
            // The track may already be disposed together with the stream. The catch keeps the
            // teardown going past the IllegalStateException.
            try {
                audioTrack.setEnabled(false);
                audioTrack.dispose();
            } catch (IllegalStateException e) {
                Logger.exception(e);
            }

            audioTrack = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        disposeFactory();

        // Shut down before onClosed, so the owner sees a module with no worker thread left.
        if (executor != null) {
            executor.shutdown();
        }
        if (callback != null) {
            // Called directly on the calling thread with fromPeer false. disconnect's path instead
            // posts it to the main looper.
            callback.onClosed(QWebRtcModule.this, false);
            callback = null;
        }
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {
            Logger.e("EventBus unregister error: %s", e.getMessage());
        }
    }

}
