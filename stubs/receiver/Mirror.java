/*
 * Receiver stand-in, its screen for the phone to view (shared/notes/casting.md §2.2, §2.3).
 * TCP: it serves a WebSocket on 6790 from its start (the phone connects right after its
 * startCallTcp "down"); once the phone sends its synchronization text it pushes its screen as H.264 Annex-B access units, one a binary message,
 * ten a second: an IDR with SPS and PPS first (every macroblock I_PCM, colour bars that move on
 * at each IDR), then P frames of skipped macroblocks, an IDR every 10th frame. The picture is
 * --mirror-size WxH (default 192x108, the screen's 16:9 scaled down). stopCallTcp ends the
 * streams; "send {"type":"stopCallTcp","direction":"down"}" ends it from this side.
 * WebRTC: on startCall "down" it offers a call (an SDP with an H.264 video line and an ICE
 * candidate on its own address); the phone's answer, candidates and bye are logged as every line.
 * A startCall of another direction goes to the handler registered before this one.
 */
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Mirror {
    static final int STREAM_PORT = 6790;
    static final int GOP = 10;
    static Screen server;
    static final SecureRandom random = new SecureRandom();
    /** The candidate's port: a UDP socket that this receiver holds for the call. */
    static DatagramSocket media;

    static void register() {
        String[] size = Receiver.option("mirror-size", "192x108").split("x");
        server = new Screen(new InetSocketAddress(Receiver.option("address", "127.0.0.1"), STREAM_PORT),
                Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        server.setReuseAddr(true);
        server.start();
        Receiver.on("stopCallTcp", (link, message) -> {
            stopStreams();
            ScreenSink.casting.remove(link.phoneAddress);
        });
        Receiver.Handler other = Receiver.handlers.get("startCall");
        Receiver.on("startCall", (link, message) -> {
            if ("down".equals(Receiver.string(message, "direction"))) {
                offer(link);
            } else if (other != null) {
                other.handle(link, message);
            }
        });
    }

    /** Every phone's stream ends; the server stays for the next startCallTcp. */
    static void stopStreams() {
        for (WebSocket socket : server.getConnections()) {
            socket.close(1000, "stopCallTcp");
        }
        Receiver.log("stream stopped");
    }

    /** The WebSocket server: each phone that synchronizes gets the stream from an IDR on. */
    static class Screen extends WebSocketServer {
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        final H264 encoder;

        Screen(InetSocketAddress address, int width, int height) {
            super(address);
            encoder = new H264(width, height);
        }

        @Override
        public void onStart() {
            Receiver.log("stream listening on " + STREAM_PORT);
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            Receiver.log("stream opened " + socket.getRemoteSocketAddress());
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            Receiver.log("< stream " + message);
            if (!message.contains("\"synchronization\"") || socket.getAttachment() != null) {
                return;
            }
            int[] frame = {0};
            ScheduledFuture<?> task = timer.scheduleAtFixedRate(() -> {
                if (socket.isOpen()) {
                    byte[] unit = encoder.accessUnit(frame[0]++);
                    socket.send(unit);
                    if (frame[0] == 1) {
                        Receiver.log("> stream first access unit " + unit.length);
                    }
                }
            }, 0, 100, TimeUnit.MILLISECONDS);
            socket.setAttachment(task);
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            Receiver.log("stream closed " + code);
            ScheduledFuture<?> task = socket.getAttachment();
            if (task != null) {
                task.cancel(false);
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            Receiver.log("stream: " + e.getMessage());
        }
    }

    /**
     * A baseline H.264 encoder of the plainest kind: I_PCM macroblocks for IDR pictures and a
     * skip run for P pictures (the picture stays as it is), CAVLC, picture order type 2.
     */
    static class H264 {
        final int width, height, mbWidth, mbHeight;

        H264(int width, int height) {
            this.width = width;
            this.height = height;
            mbWidth = (width + 15) / 16;
            mbHeight = (height + 15) / 16;
        }

        byte[] accessUnit(int frame) {
            ByteArrayOutputStream unit = new ByteArrayOutputStream();
            int n = frame % GOP;
            if (n == 0) {
                nal(unit, 0x67, sps());
                nal(unit, 0x68, pps());
                nal(unit, 0x65, idr(frame / GOP));
            } else {
                nal(unit, 0x41, skipped(n));
            }
            return unit.toByteArray();
        }

        byte[] sps() {
            Bits b = new Bits();
            b.u(8, 66);             // profile_idc: baseline
            b.u(8, 0xC0);           // constraint_set0 and 1
            b.u(8, 30);             // level_idc
            b.ue(0);                // seq_parameter_set_id
            b.ue(0);                // log2_max_frame_num_minus4
            b.ue(2);                // pic_order_cnt_type
            b.ue(1);                // max_num_ref_frames
            b.u(1, 0);              // gaps_in_frame_num_value_allowed_flag
            b.ue(mbWidth - 1);
            b.ue(mbHeight - 1);
            b.u(1, 1);              // frame_mbs_only_flag
            b.u(1, 1);              // direct_8x8_inference_flag
            boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
            b.u(1, crop ? 1 : 0);
            if (crop) {             // in units of 2 samples (4:2:0)
                b.ue(0);
                b.ue((mbWidth * 16 - width) / 2);
                b.ue(0);
                b.ue((mbHeight * 16 - height) / 2);
            }
            b.u(1, 0);              // vui_parameters_present_flag
            return b.trailing();
        }

        byte[] pps() {
            Bits b = new Bits();
            b.ue(0);                // pic_parameter_set_id
            b.ue(0);                // seq_parameter_set_id
            b.u(1, 0);              // entropy_coding_mode_flag: CAVLC
            b.u(1, 0);              // bottom_field_pic_order_in_frame_present_flag
            b.ue(0);                // num_slice_groups_minus1
            b.ue(0);                // num_ref_idx_l0_default_active_minus1
            b.ue(0);                // num_ref_idx_l1_default_active_minus1
            b.u(1, 0);              // weighted_pred_flag
            b.u(2, 0);              // weighted_bipred_idc
            b.se(0);                // pic_init_qp_minus26
            b.se(0);                // pic_init_qs_minus26
            b.se(0);                // chroma_qp_index_offset
            b.u(1, 1);              // deblocking_filter_control_present_flag
            b.u(1, 0);              // constrained_intra_pred_flag
            b.u(1, 0);              // redundant_pic_cnt_present_flag
            return b.trailing();
        }

        /** An IDR picture of vertical colour bars, shifted by one bar at each IDR. */
        byte[] idr(int index) {
            Bits b = new Bits();
            b.ue(0);                // first_mb_in_slice
            b.ue(7);                // slice_type: I
            b.ue(0);                // pic_parameter_set_id
            b.u(4, 0);              // frame_num
            b.ue(index % 2);        // idr_pic_id
            b.u(1, 0);              // no_output_of_prior_pics_flag
            b.u(1, 0);              // long_term_reference_flag
            b.se(0);                // slice_qp_delta
            b.ue(1);                // disable_deblocking_filter_idc
            int[][] bars = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
                    {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};
            for (int y = 0; y < mbHeight; y++) {
                for (int x = 0; x < mbWidth; x++) {
                    int[] yuv = bars[(x * bars.length / mbWidth + index) % bars.length];
                    b.ue(25);       // mb_type: I_PCM
                    b.align();      // pcm_alignment_zero_bit
                    for (int i = 0; i < 256; i++) {
                        b.u(8, yuv[0]);
                    }
                    for (int i = 0; i < 64; i++) {
                        b.u(8, yuv[1]);
                    }
                    for (int i = 0; i < 64; i++) {
                        b.u(8, yuv[2]);
                    }
                }
            }
            return b.trailing();
        }

        byte[] skipped(int frameNum) {
            Bits b = new Bits();
            b.ue(0);                // first_mb_in_slice
            b.ue(5);                // slice_type: P
            b.ue(0);                // pic_parameter_set_id
            b.u(4, frameNum);       // frame_num
            b.u(1, 0);              // num_ref_idx_active_override_flag
            b.u(1, 0);              // ref_pic_list_modification_flag_l0
            b.u(1, 0);              // adaptive_ref_pic_marking_mode_flag
            b.se(0);                // slice_qp_delta
            b.ue(1);                // disable_deblocking_filter_idc
            b.ue(mbWidth * mbHeight); // mb_skip_run
            return b.trailing();
        }

        /** A NAL unit after a 4-byte start code, with emulation prevention bytes. */
        static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(header);
            int zeros = 0;
            for (byte value : rbsp) {
                if (zeros >= 2 && (value & 0xFF) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(value);
                zeros = value == 0 ? zeros + 1 : 0;
            }
        }
    }

    /** A bit writer with Exp-Golomb codes. */
    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        void bit(int value) {
            current = (current << 1) | value;
            if (++count == 8) {
                out.write(current);
                current = 0;
                count = 0;
            }
        }

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                bit((value >> i) & 1);
            }
        }

        void ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            u(length - 1, 0);
            u(length, code);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (count != 0) {
                bit(0);
            }
        }

        byte[] trailing() {
            bit(1);
            align();
            return out.toByteArray();
        }
    }

    /** The WebRTC offer for the phone's view of this screen, and this receiver's ICE candidate. */
    static synchronized void offer(Receiver.Link link) throws IOException {
        if (media == null) {
            // The socket is only bound so that the candidate names a real port. Nothing in this
            // stub reads it, so ICE connectivity checks sent to it get no answer. A WebRTC peer
            // would reply to those checks on its candidate's socket.
            media = new DatagramSocket(0, InetAddress.getByName(Receiver.option("address", "127.0.0.1")));
        }
        String ssrc = Long.toString(random.nextInt() & 0xFFFFFFFFL);
        String sdp = "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "a=msid-semantic: WMS screen\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + token(4) + "\r\n"
                + "a=ice-pwd:" + token(24) + "\r\n"
                + "a=ice-options:trickle\r\n"
                + "a=fingerprint:sha-256 " + fingerprint() + "\r\n"
                + "a=setup:actpass\r\n"
                + "a=mid:0\r\n"
                + "a=sendonly\r\n"
                + "a=msid:screen screen0\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42c01e\r\n"
                + "a=ssrc:" + ssrc + " cname:" + token(16) + "\r\n";
        JsonObject offer = new JsonObject();
        offer.addProperty("type", "offer");
        offer.addProperty("sdp", sdp);
        link.send(offer);
        JsonObject candidate = new JsonObject();
        candidate.addProperty("type", "candidate");
        candidate.addProperty("label", 0);
        candidate.addProperty("id", "0");
        candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 " + Receiver.option("address", "127.0.0.1")
                + " " + media.getLocalPort() + " typ host generation 0");
        link.send(candidate);
    }

    static String token(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(letters.charAt(random.nextInt(letters.length())));
        }
        return token.toString();
    }

    /** The SHA-256 of a key of this call, in the SDP's colon-separated hex. */
    static String fingerprint() {
        // This fingerprint is the hash of fresh random bytes. A WebRTC endpoint's fingerprint is
        // the hash of its DTLS certificate. This stub makes no certificate, so no DTLS handshake
        // could match it.
        byte[] key = new byte[32];
        random.nextBytes(key);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            StringBuilder text = new StringBuilder();
            for (byte value : digest) {
                text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", value));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
