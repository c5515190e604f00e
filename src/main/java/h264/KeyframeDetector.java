package h264;

import java.nio.ByteBuffer;

/**
 * Looks through the NAL units of an H.264 Annex-B access unit for the start of a key frame.
 */
public class KeyframeDetector {
    private static final int NAL_IDR = 5;
    private static final int NAL_SPS = 7;

    /**
     * True when a NAL unit after a 00 00 01 start code is an IDR slice or an SPS (which leads the
     * IDR). The buffer's position is not moved.
     */
    public static boolean isKeyframe(ByteBuffer buffer) {
        int end = buffer.limit();
        for (int i = buffer.position(); i + 3 < end; i++) {
            if (buffer.get(i) == 0 && buffer.get(i + 1) == 0 && buffer.get(i + 2) == 1) {
                int type = buffer.get(i + 3) & 0x1F;
                if (type == NAL_IDR || type == NAL_SPS) {
                    return true;
                }
                i += 2;
            }
        }
        return false;
    }
}
