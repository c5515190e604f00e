/*
 * Receives each binary frame that StreamClient reads from its socket.
 */
package app.stream;

interface FrameSink {
    void onFrame(byte[] frame);
}
