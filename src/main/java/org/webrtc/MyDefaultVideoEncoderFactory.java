/*
 * Passes the EGL context and the Intel VP8 and H.264 High Profile flags unchanged to
 * DefaultVideoEncoderFactory, and adds no behaviour of its own.
 */
package org.webrtc;

/**
 * The encoder factory of the sending modes (camera and screen cast): hardware encoders, with the
 * software ones as fallback for codecs the hardware lacks, such as VP8 on many devices.
 */
public class MyDefaultVideoEncoderFactory extends DefaultVideoEncoderFactory {

    public MyDefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                        boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }
}
