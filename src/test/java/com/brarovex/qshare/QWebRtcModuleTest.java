package com.brarovex.qshare;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The offer's codec order: the camera call puts VP8 first on the video line, nothing else moves. */
public class QWebRtcModuleTest {
    private static final String OFFER = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98\r\na=rtpmap:96 H264/90000\r\na=rtpmap:97 rtx/90000\r\n"
            + "a=rtpmap:98 VP8/90000\r\n";

    private static String prefer(String sdp, String codec, boolean audio) throws Exception {
        Method preferCodec = QWebRtcModule.class.getDeclaredMethod("preferCodec", String.class, String.class, boolean.class);
        preferCodec.setAccessible(true);
        return (String) preferCodec.invoke(null, sdp, codec, audio);
    }

    @Test
    public void vp8IsMovedToTheFrontOfTheVideoLineOnly() throws Exception {
        String offer = prefer(OFFER, "VP8", false);
        assertEquals(OFFER.replace("SAVPF 96 97 98", "SAVPF 98 96 97"), offer);
        // a codec the offer lacks, or a missing media line, leaves the description as it was
        assertEquals(OFFER, prefer(OFFER, "AV1", false));
        assertEquals("v=0\r\n", prefer("v=0\r\n", "VP8", false));
    }
}
