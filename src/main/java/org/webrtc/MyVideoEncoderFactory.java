/*
 * Forwards the EGL context and both codec flags unchanged to HardwareVideoEncoderFactory, so its
 * encoders are exactly those of the parent.
 */
package org.webrtc;

/**
 * The encoder factory of the receiving mode (mirror), which sends no video: hardware encoders
 * only.
 */
public class MyVideoEncoderFactory extends HardwareVideoEncoderFactory {

    public MyVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                 boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }
}
