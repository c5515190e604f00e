/*
 * Static helpers read the host and port of any SocketAddress; only an InetSocketAddress carries
 * them, so other subclasses give an empty string and port 0.
 */
package util.socket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.jetbrains.annotations.NotNull;

public final class SocketAddressKt {
    @NotNull
    public static final String getHostString(@NotNull SocketAddress socketAddress) {
        InetSocketAddress inetSocketAddress = socketAddress instanceof InetSocketAddress ? (InetSocketAddress) socketAddress : null;
        // getHostString returns the stored name or literal without a reverse lookup; a null result
        // also becomes an empty string.
        String hostString = inetSocketAddress != null ? inetSocketAddress.getHostString() : null;
        return hostString == null ? "" : hostString;
    }

    public static final int getPort(@NotNull SocketAddress socketAddress) {
        InetSocketAddress inetSocketAddress = socketAddress instanceof InetSocketAddress ? (InetSocketAddress) socketAddress : null;
        return inetSocketAddress != null ? inetSocketAddress.getPort() : 0;
    }
}
