/*
 * Hands the EGL context straight to HardwareVideoDecoderFactory and adds no behaviour of its own.
 */
package org.webrtc;

/**
 * The decoder factory of the receiving mode (mirror): the receiver's H.264 screen is decoded by
 * the hardware decoders, rendering into the given EGL context.
 */
public class MyVideoDecoderFactory extends HardwareVideoDecoderFactory {

    public MyVideoDecoderFactory(EglBase.Context eglContext) {
        super(eglContext);
    }
}
