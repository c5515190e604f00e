package codec;

import android.media.MediaFormat;

/**
 * Codec choices for encoding.MediaEncoder, given as the MIME type that MediaCodec takes.
 */
public class Constants {
    public static final String ENCODER_H264 = MediaFormat.MIMETYPE_VIDEO_AVC;
}
