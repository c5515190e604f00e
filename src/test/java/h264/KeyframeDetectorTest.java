/*
 * Feeds Annex B byte streams to KeyframeDetector.isKeyframe and checks it finds key frames by the
 * NAL unit type, the low five bits of each header byte.
 */
package h264;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeyframeDetectorTest {
    /** An access unit with SPS or an IDR slice is a key frame; a P slice alone is not. */
    @Test
    public void keyFramesAreSpsOrIdr() {
        // A four-byte start code; 0x67 is type 7 (SPS), followed by 0x68, type 8 (PPS).
        assertTrue(KeyframeDetector.isKeyframe(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, 1})));
        // A three-byte start code must be found too; 0x65 is type 5, an IDR slice.
        assertTrue(KeyframeDetector.isKeyframe(ByteBuffer.wrap(new byte[]{0, 0, 1, 0x65, (byte) 0x88, 0})));
        // 0x41 is type 1, a non-IDR slice, and nothing else is present.
        assertFalse(KeyframeDetector.isKeyframe(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9a, 0, 0})));
    }
}
