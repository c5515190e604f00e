/*
 * Runs TcpSender against a local ServerSocket. After start the sender must connect, stop must
 * deliver the bytes already handed to send and then close the link, and a later send must open a
 * fresh link.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The screen upload's sender: a stop ends the link, and after a restart's stop it sends again. */
public class TcpSenderTest {
    @Test
    public void aStoppedSenderConnectsAgainOnTheNextSend() throws Exception {
        // The sender is given only the host, so it must reach this fixed port 6788 by itself; the
        // 10 s timeouts make a missing connection or byte fail the test instead of hanging it.
        try (ServerSocket sink = new ServerSocket(6788, 2, InetAddress.getLoopbackAddress())) {
            sink.setSoTimeout(10000);
            TcpSender sender = new TcpSender(host -> { });
            sender.setHost("127.0.0.1");
            sender.start();
            try (Socket first = sink.accept()) {
                sender.send(new byte[]{1});
                sender.stop();
                first.setSoTimeout(10000);
                // the bytes handed in before the stop, then the end of the link
                assertEquals(1, first.getInputStream().read());
                assertEquals(-1, first.getInputStream().read());
            }
            sender.send(new byte[]{2, 3});
            try (Socket second = sink.accept()) {
                second.setSoTimeout(10000);
                assertArrayEquals(new byte[]{2, 3}, second.getInputStream().readNBytes(2));
            }
            sender.stop();
        }
    }
}
