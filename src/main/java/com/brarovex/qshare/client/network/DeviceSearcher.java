/*
 * Checks which TCP and UDP ports on one device respond and reports each result, with a running
 * percentage, to a ScanListener. The constructor fills a fixed list of 131 probes. startSearch
 * runs one coordinator thread that hands every probe to a completion service backed by a
 * three-thread pool, then takes the results in the order they finish. Each pooled callable passes
 * the real socket work to a cached pool and blocks on it, so at most three probes are in progress
 * at once. TCP probes attempt a connect, UDP probes resend a JSON syn every second and wait up to
 * three seconds for an ack, and the media-share probe trades url_test messages on the
 * device-search port. shutdown stops the pools, and the coordinator checks for that between
 * probes.
 */
package com.brarovex.qshare.client.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;

/**
 * Probes the TCP and UDP ports of a device and reports each result to a {@link ScanListener}.
 */
public class DeviceSearcher {
    /**
     * The device-search port is the target of the serverIP probe. It is also the local bind port
     * and the destination port of the url_test exchange in runUdpSearch.
     */
    private static final int UDP_PORT = 20002;
    /**
     * This is the receive buffer size, so a longer datagram is cut to this many bytes and its JSON
     * then fails to parse and is skipped.
     */
    private static final int BROADCAST_RECEIVE_SIZE = 1024;
    private static final String ACTION_TCP = "ACTION_TCP";
    private static final String ACTION_UDP = "ACTION_UDP";
    private static final String ACTION_MEDIA_SHARE = "ACTION_MEDIA_SHARE";
    /**
     * Group codes are copied unchanged into each ScanItem; some probes pass the literal 2000
     * instead of one of these constants.
     */
    private static final int GROUP_CAST = 2001;
    private static final int GROUP_MIRACAST = 2002;
    private static final int GROUP_GOOGLE_CAST = 2003;
    private static final String PROTOCOL_TCP = "TCP";
    private static final String PROTOCOL_UDP = "UDP";
    /**
     * This pause comes before every probe's socket work, so each probe takes at least this long.
     */
    private static final int DELAY_MS = 200;
    /**
     * This read timeout applies only to the url_test socket; broadcast and multicast probes end
     * through a scheduled close instead.
     */
    private static final int SOCKET_TIMEOUT_MS = 8000;
    private static final int UDP_TIMEOUT_MS = 3000;
    /**
     * The syn and url_test senders repeat at this interval, with the first send this many ms after
     * scheduling, as set below.
     */
    private static final int MULTICAST_PING_INTERVAL_MS = 1000;
    private static final int MULTICAST_PING_DELAY_MS = 10;
    /**
     * This is the connect timeout for TCP probes, so a silent TCP port costs about 200 ms of delay
     * plus 2000 ms.
     */
    private static final int TCP_TIMEOUT = 2000;
    
    private static final String MIRACAST_MDNS = "Miracast mDNS";
    private static final String WEBRTC_RANDOM_PORT = "Webrtc random port";
    private static final String DEVICE_SEARCH_PORT = "Device search port";
    private static final String GOOGLE_CAST = "Google Cast";
    private static final String MIRACAST_MS_HANDSHAKE = "Miracast MS handshake";
    private static final String MIRACAST_TOUCH_BACK_PORT = "Miracast touch-back";
    private static final String TCP_VIDEO_PORT = "TCP video port";
    private static final String TCP_AUDIO_PORT = "TCP audio port";
    private static final String MIRACAST_RTSP_HANDSHAKE = "Miracast RTSP handshake";
    private static final String MIRACAST_STREAMING_PORT = "Miracast streaming";
    private static final String NO_DESCRIPTION = "No description";
    private static final String INSTASHARE_HTTP_PORT = "HTTP";
    private static final String AIRPLAY = "Airplay";
    /**
     * The probe list is built once in the constructor and only read afterwards; its size is the
     * denominator of the progress percentage.
     */
    private final List<PortProbe> probes = new ArrayList<>();
    /**
     * This pool runs the per-probe callables; each callable blocks until its work finishes, so
     * three threads cap how many probes run at once.
     */
    private final ExecutorService fixedPool = Executors.newFixedThreadPool(3);
    /**
     * This single coordinator thread serves startSearch, so a second startSearch call queues
     * behind the first instead of running alongside it.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * This pool runs the actual socket work that the fixed-pool callables wait on.
     */
    private final ExecutorService cachedPool = Executors.newCachedThreadPool();
    /**
     * The completion service hands back finished ScanItems in completion order, not in probe
     * order.
     */
    private final CompletionService<ScanItem> completionService = new ExecutorCompletionService<>(fixedPool);
    private final ScanListener listener;
    /**
     * Replies must come from this address; every UDP receive loop compares the datagram source
     * against it, except the multicast one.
     */
    private final String clientIP;
    /**
     * startSearch sets this value, and UrlTestSender reads it on its timer thread as the url
     * payload.
     */
    private String deviceName;

    DeviceSearcher(String serverIP, String clientIP, ScanListener listener) {
        this.listener = listener;
        // Replies count only from the device itself, clientIP; serverIP is where the search probe
        // is sent (the subnet's broadcast address from NetworkTestFragment).
        this.clientIP = clientIP;
        // These are nine TCP connect probes plus one media-share probe, all aimed at clientIP.
        probes.add(new PortProbe(ACTION_TCP, clientIP, 6788, PROTOCOL_TCP, GROUP_CAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 6789, PROTOCOL_TCP, GROUP_CAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 7236, PROTOCOL_TCP, GROUP_MIRACAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 7250, PROTOCOL_TCP, GROUP_MIRACAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 0, PROTOCOL_TCP, GROUP_MIRACAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 8008, PROTOCOL_TCP, GROUP_GOOGLE_CAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 8009, PROTOCOL_TCP, GROUP_GOOGLE_CAST));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 8888, PROTOCOL_TCP, 2000));
        probes.add(new PortProbe(ACTION_TCP, clientIP, 50000, PROTOCOL_TCP, GROUP_MIRACAST));
        probes.add(new PortProbe(ACTION_MEDIA_SHARE, clientIP, 8080, PROTOCOL_TCP, 2000));
        // range excludes its end value, so this adds UDP probes for ports 9980 to 9998, which is
        // 19 probes.
        IntStream.range(9980, 9999).forEachOrdered(port -> addUdpProbe(clientIP, port));
        // This is the only probe sent to serverIP instead of clientIP, yet its reply is still
        // accepted only from clientIP.
        probes.add(new PortProbe(ACTION_UDP, serverIP, UDP_PORT, PROTOCOL_UDP, 2000));
        // This adds ports 65435 to 65535, which is 101 probes and brings the list to 131.
        IntStream.range(65435, 65536).forEachOrdered(port -> addAlternateUdpProbe(clientIP, port));
    }

    /**
     * Each probe holds one thing to test: the address to send to, the port, a protocol label, a
     * group code for the result, and the action that dispatch uses to pick the probe kind.
     */
    static class PortProbe {
        String address;
        int port;
        /**
         * Every probe built here gets PROTOCOL_TCP or PROTOCOL_UDP in this field; the value is
         * logged and passed on as the ScanItem name.
         */
        String name;
        int code;
        String action;

        PortProbe(String action, String address, int port, String name, int code) {
            this.address = address;
            this.port = port;
            this.name = name;
            this.code = code;
            this.action = action;
        }
    }

    /**
     * This timer task sends one syn per run from the probe's own listening socket, so a reply sent
     * back to the source port reaches that socket.
     */
    class SynBroadcastSender extends TimerTask {
        final DatagramSocket socket;
        final PortProbe probe;

        SynBroadcastSender(PortProbe probe, DatagramSocket socket) {
            this.probe = probe;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                AckMessage ack = new AckMessage();
                ack.setType("instashare2_network_test");
                ack.setAction("syn");
                ack.setPort(probe.port);

                byte[] buf = new Gson().toJson(ack).getBytes();
                // The address is resolved on every run, so a name that fails to resolve fails only
                // that one send.
                InetAddress recipient = InetAddress.getByName(probe.address);
                DatagramPacket packet = new DatagramPacket(buf, buf.length, recipient, probe.port);
                socket.send(packet);
                Logger.d("send %s:%d(%s) success", probe.address, probe.port, probe.name);
            } catch (IOException e) {
                Logger.e("send %s:%d(%s) fail", probe.address, probe.port, probe.name);
            }
        }
    }

    /**
     * This sends the same syn as SynBroadcastSender, but to the already resolved multicast group,
     * through the socket that joined it.
     */
    class SynMulticastSender extends TimerTask {
        final MulticastSocket socket;
        final InetAddress recipient;
        final PortProbe probe;

        SynMulticastSender(PortProbe probe, InetAddress recipient, MulticastSocket socket) {
            this.probe = probe;
            this.recipient = recipient;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                AckMessage ack = new AckMessage();
                ack.setType("instashare2_network_test");
                ack.setAction("syn");
                ack.setPort(probe.port);

                byte[] buf = new Gson().toJson(ack).getBytes();
                DatagramPacket packet = new DatagramPacket(buf, buf.length, recipient, probe.port);
                socket.send(packet);
                Logger.d("send %s:%d(%s) success", probe.address, probe.port, probe.name);
            } catch (IOException e) {
                Logger.e("send %s:%d(%s) fail", probe.address, probe.port, probe.name);
            }
        }
    }

    /**
     * Closing the socket makes the blocked receive in runBroadcastSearch throw, which ends that
     * probe as unavailable after UDP_TIMEOUT_MS.
     */
    class UdpSocketCloser extends TimerTask {
        final DatagramSocket socket;

        UdpSocketCloser(DatagramSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            socket.close();
        }
    }

    /**
     * This plays the same role for the socket in runMulticastSearch.
     */
    class MulticastSocketCloser extends TimerTask {
        final MulticastSocket socket;

        MulticastSocketCloser(MulticastSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            socket.close();
        }
    }

    /**
     * Maps known TCP ports to a label; any other port, including 0, gets NO_DESCRIPTION.
     */
    private String describePort(final int port) {
        switch (port) {
            case 80:
                return INSTASHARE_HTTP_PORT;
            case 443:
                return "OTA";
            case 5000:
            case 7000:
                return AIRPLAY;
            case 5353:
                return "Airplay search protocol mDNS";
            case 6788:
                return TCP_VIDEO_PORT;
            case 6789:
                return TCP_AUDIO_PORT;
            case 7236:
                return MIRACAST_RTSP_HANDSHAKE;
            case 7250:
                return MIRACAST_MS_HANDSHAKE;
            case 8008:
            case 8009:
                return GOOGLE_CAST;
            case 8080:
                return "HTTP Proxy";
            case 8888:
                return "Search device protocol(NSD service)";
            case 50000:
                return MIRACAST_TOUCH_BACK_PORT;
        }
        return NO_DESCRIPTION;
    }

    /**
     * Ports inside the streaming range and the WebRTC range share one description.
     */
    private String describeUdpPort(int port) {
        // For example, 65500 becomes 65435 and reads Webrtc random port, and 9985 becomes 9980 and
        // reads Miracast streaming. The ports 9980 and 65435 match their cases directly, and 9999
        // falls through to NO_DESCRIPTION.
        if (port > 65435 && port < 65536) {
            port = 65435;
        }
        if (port > 9980 && port < 9999) {
            port = 9980;
        }
        switch (port) {
            case 20002:
                return DEVICE_SEARCH_PORT;
            case 5353:
                return MIRACAST_MDNS;
            case 9980:
                return MIRACAST_STREAMING_PORT;
            case 65435:
                return WEBRTC_RANDOM_PORT;
            default:
                return NO_DESCRIPTION;
        }
    }

    /**
     * This timer task sends a url_test carrying deviceName to the device-search port of the probe
     * address, whatever the probe's own port is.
     */
    class UrlTestSender extends TimerTask {
        final DatagramSocket socket;
        final PortProbe probe;

        UrlTestSender(PortProbe probe, DatagramSocket socket) {
            this.probe = probe;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                TestMessage text = new TestMessage();
                text.setType("instashare2_network_test");
                text.setAction("url_test");
                text.setUrl(deviceName);

                byte[] buf = new Gson().toJson(text).getBytes();
                InetAddress recipient = InetAddress.getByName(probe.address);
                // The destination is UDP_PORT, not probe.port, so the media-share probe on 8080 is
                // exchanged over 20002.
                DatagramPacket packet = new DatagramPacket(buf, buf.length, recipient, UDP_PORT);
                socket.send(packet);
                Logger.d("send %s:%d(%s) success", probe.address, probe.port, probe.name);
            } catch (IOException e) {
                Logger.e("send %s:%d(%s) fail", probe.address, probe.port, probe.name);
            }
        }
    }

    /**
     * Probes in the streaming range get GROUP_MIRACAST, while the high range added by
     * addAlternateUdpProbe gets GROUP_CAST.
     */
    private void addUdpProbe(String clientIP, int port) {
        probes.add(new PortProbe(ACTION_UDP, clientIP, port, PROTOCOL_UDP, GROUP_MIRACAST));
    }

    private void addAlternateUdpProbe(String clientIP, int port) {
        probes.add(new PortProbe(ACTION_UDP, clientIP, port, PROTOCOL_UDP, GROUP_CAST));
    }

    /**
     * Malformed JSON yields null, and the receive loop skips that datagram.
     */
    private TestMessage parseResponse(String result) {
        try {
            return new Gson().fromJson(result, TestMessage.class);
        } catch (JsonSyntaxException e1) {
            return null;
        }
    }

    /**
     * Works the same way as parseResponse, but reads an AckMessage.
     */
    private AckMessage parseMessage(String result) {
        try {
            return new Gson().fromJson(result, AckMessage.class);
        } catch (JsonSyntaxException e1) {
            return null;
        }
    }

    /**
     * Listens on the probe's own port while sending syns to probe.address. Returns available once
     * a qualifying reply arrives, or unavailable when the closer shuts the socket after three
     * seconds.
     */
    private ScanItem runBroadcastSearch(PortProbe probe, Timer broadcastSender, Timer waitToClose) throws InterruptedException {
        Thread.sleep(DELAY_MS);
        // The socket is created unbound so that address reuse and broadcast can be set before
        // bind, because reuse has to be enabled before binding to take effect.
        try (DatagramSocket timeOutSocket = new DatagramSocket(null)) {
            byte[] buf = new byte[BROADCAST_RECEIVE_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            timeOutSocket.setReuseAddress(true);
            timeOutSocket.setBroadcast(true);
            // A null address binds the wildcard address on probe.port, so replies arriving on any
            // local interface are received.
            timeOutSocket.bind(new InetSocketAddress((InetAddress) null, probe.port));
            // The first syn goes out after 10 ms, then another every second until the finally
            // block cancels the Timer.
            broadcastSender.scheduleAtFixedRate(new SynBroadcastSender(probe, timeOutSocket),
                    MULTICAST_PING_DELAY_MS,
                    MULTICAST_PING_INTERVAL_MS);
            // This closer is the loop's only way out when no reply comes, because this socket sets
            // no read timeout.
            waitToClose.schedule(new UdpSocketCloser(timeOutSocket), UDP_TIMEOUT_MS);
            // 會等待 timeOutSocket.close(), 繼續執行/finally block
            boolean listening = true;
            while (listening) {
                // receive shrinks the packet length to each datagram's size, so the length is
                // reset first; otherwise a later, longer datagram would be cut short.
                packet.setLength(buf.length);
                timeOutSocket.receive(packet);
                String proxyIP = packet.getAddress().getHostAddress();
                // The bytes are decoded with the default charset, and trim drops surrounding
                // whitespace and control characters.
                String strPacket = new String(packet.getData(), 0, packet.getLength()).trim();
                // On the device-search port with a target address, any datagram from clientIP
                // containing the test type string counts as success, with no JSON parse. The
                // sender check keeps this phone's own looped-back broadcast syn from counting.
                if (probe.port == UDP_PORT && !probe.address.isEmpty() && strPacket.contains("instashare2_network_test") && clientIP.equals(proxyIP)) {
                    listening = false;
                    continue;
                }
                // Otherwise only a parsed ack from clientIP ends the loop. Other traffic is
                // ignored until the closer fires.
                AckMessage ack = parseMessage(strPacket);

                if (ack == null) continue;

                if ((!ack.isAck())) continue;

                if (proxyIP == null) continue;

                if (!proxyIP.equals(clientIP)) continue;

                listening = false;
            }
            return new ScanItem(probe.port, probe.name, true, describeUdpPort(probe.port), probe.code);
        } catch (Exception e) {
            Logger.exception(e);
            return new ScanItem(probe.port, probe.name, false, describeUdpPort(probe.port), probe.code);
        } finally {
            // Cancelling both Timers stops further sends and ends their threads; each probe
            // creates its own pair, so no Timer is reused.
            broadcastSender.cancel();
            waitToClose.cancel();
        }
    }

    /**
     * Runs the media-share probe. It binds the device-search port, sends url_test every second,
     * and waits up to 8 s per receive for a url_test reply from clientIP, whose success flag
     * becomes the result.
     */
    private ScanItem runUdpSearch(PortProbe probe, Timer broadcastSender) throws InterruptedException {
        Thread.sleep(DELAY_MS);
        try (DatagramSocket timeOutSocket = new DatagramSocket(null)) {
            byte[] buf = new byte[BROADCAST_RECEIVE_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // The timeout applies to each receive call separately, so the wait restarts after
            // every datagram, matching or not.
            timeOutSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            timeOutSocket.setReuseAddress(true);
            timeOutSocket.setBroadcast(true);
            timeOutSocket.bind(new InetSocketAddress((InetAddress) null, UDP_PORT));
            broadcastSender.scheduleAtFixedRate(new UrlTestSender(probe, timeOutSocket),
                    MULTICAST_PING_DELAY_MS,
                    MULTICAST_PING_INTERVAL_MS);
            boolean listening = true;
            boolean available = false;

            while (listening) {
                packet.setLength(buf.length);
                timeOutSocket.receive(packet);
                String fromProxy = packet.getAddress().getHostAddress();
                String result = new String(packet.getData(), 0, packet.getLength()).trim();
                TestMessage message = parseResponse(result);
                if (message == null) continue;

                // A url_test reply ends the loop even when it reports failure, so available can be
                // false on a normal exit.
                if (message.isUrlTest() && fromProxy != null && fromProxy.equals(clientIP)) {
                    available = message.isSuccess();
                    listening = false;
                }
            }
            // The result is labelled with describePort, so port 8080 reads HTTP Proxy.
            return new ScanItem(probe.port, probe.name, available, describePort(probe.port), probe.code);
        } catch (Exception e) {
            Logger.exception(e);
            return new ScanItem(probe.port, probe.name, false, describePort(probe.port), probe.code);
        } finally {
            broadcastSender.cancel();
        }
    }

    /**
     * Creates fresh Timers for one broadcast probe, runs the probe on the cached pool, and blocks
     * this fixed-pool thread until it returns.
     */
    private ScanItem runBroadcastTask(PortProbe portProbe) {
        Timer broadcastSender = new Timer();
        Timer waitToClose = new Timer();
        try {
            return cachedPool.submit(() -> runBroadcastSearch(portProbe, broadcastSender, waitToClose))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.exception(e);
            Logger.e("%s port(%d) timeout", portProbe.name, portProbe.port);
            return new ScanItem(portProbe.port, portProbe.name, false, describePort(portProbe.port), portProbe.code);
        }
    }

    /**
     * Wraps the url_test probe the same way runBroadcastTask wraps its probe, but with one Timer,
     * because the socket timeout replaces the closer.
     */
    private ScanItem runUdpSearchTask(PortProbe portProbe) {
        Timer broadcastSender = new Timer();
        try {
            return cachedPool.submit(() -> runUdpSearch(portProbe, broadcastSender))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.exception(e);
            Logger.e("%s port(%d) timeout", portProbe.name, portProbe.port);
            return new ScanItem(portProbe.port, portProbe.name, false, describePort(portProbe.port), portProbe.code);
        }
    }


    /**
     * Works like runBroadcastSearch, but joins probe.address as a multicast group on probe.port,
     * sends syns to the group, and accepts any ack without checking the sender.
     */
    private ScanItem runMulticastSearch(PortProbe probe, Timer broadcastSender, Timer waitToClose) throws InterruptedException {
        Thread.sleep(DELAY_MS);
        try (MulticastSocket timeOutSocket = new MulticastSocket(probe.port)) {
            byte[] buf = new byte[BROADCAST_RECEIVE_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            InetAddress recipient = InetAddress.getByName(probe.address);
            // Joining the group makes datagrams sent to it reach this socket, and both the syns
            // and the replies travel through the group.
            timeOutSocket.joinGroup(recipient);
            broadcastSender.scheduleAtFixedRate(new SynMulticastSender(probe, recipient, timeOutSocket),
                    MULTICAST_PING_DELAY_MS,
                    MULTICAST_PING_INTERVAL_MS);
            waitToClose.schedule(new MulticastSocketCloser(timeOutSocket), UDP_TIMEOUT_MS);
            // 會等待 timeOutSocket.close(), 繼續執行/finally block
            boolean listening = true;
            while (listening) {
                packet.setLength(buf.length);
                timeOutSocket.receive(packet);
                String strPacket = new String(packet.getData(), 0, packet.getLength()).trim();
                // port==5353
                AckMessage ack = parseMessage(strPacket);

                if (ack == null) continue;

                if (!ack.isAck()) continue;

                listening = false;
            }
            // This is reached only after an ack; on the failure path the try block closes the
            // socket without leaving the group.
            timeOutSocket.leaveGroup(recipient);
            return new ScanItem(probe.port, probe.name, true, describeUdpPort(probe.port), probe.code);
        } catch (Exception ex) {
            Logger.exception(ex);
            return new ScanItem(probe.port, probe.name, false, describeUdpPort(probe.port), probe.code);
        } finally {
            broadcastSender.cancel();
            waitToClose.cancel();
        }
    }

    /**
     * Wraps runMulticastSearch the same way runBroadcastTask wraps runBroadcastSearch.
     */
    private ScanItem runMulticastTask(PortProbe probe) {
        Logger.d("run multiCast");
        Timer broadcastSender = new Timer();
        Timer waitToClose = new Timer();
        try {
            return cachedPool.submit(() -> runMulticastSearch(probe, broadcastSender, waitToClose))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.exception(e);
            Logger.e("%s port(%d) timeout", probe.name, probe.port);
            return new ScanItem(probe.port, probe.name, false, describePort(probe.port), probe.code);
        }
    }

    /**
     * Tries a plain TCP connect. A connection completed within TCP_TIMEOUT means available, and a
     * refusal, a timeout, an unresolved host or an interrupt means unavailable.
     */
    private ScanItem checkTcpPort(PortProbe probe) {
        // Port 0 cannot be connected to, so with GROUP_MIRACAST it is reported available without
        // a connection attempt.
        if (probe.code == GROUP_MIRACAST && probe.port == 0) {
            return new ScanItem(probe.port, probe.name, true, describePort(probe.port), probe.code);
        }
        try (Socket s = new Socket()) {
            // The sleep sits inside the try, so an interrupt here is caught below and reported as
            // unavailable.
            Thread.sleep(DELAY_MS);
            s.connect(new InetSocketAddress(probe.address, probe.port), TCP_TIMEOUT);
            return new ScanItem(probe.port, probe.name, true, describePort(probe.port), probe.code);
        } catch (Exception e) {
            return new ScanItem(probe.port, probe.name, false, describePort(probe.port), probe.code);
        }
    }

    /**
     * Runs checkTcpPort on the cached pool while this fixed-pool thread waits for it.
     */
    private ScanItem runTcpCheckTask(PortProbe portProbe) {
        try {
            return cachedPool.submit(() -> checkTcpPort(portProbe))
                    .get();
        } catch (ExecutionException | InterruptedException e) {
            Logger.exception(e);
            Logger.e("%s port(%d) timeout", portProbe.name, portProbe.port);
            return new ScanItem(portProbe.port, portProbe.name, false, describePort(portProbe.port), portProbe.code);
        }
    }

    /**
     * The create factories wrap a probe in a callable for the completion service, and that
     * callable then hands the work to cachedPool.
     */
    private Callable<ScanItem> createUrlTestTask(PortProbe portProbe) {
        return () -> runUdpSearchTask(portProbe);
    }

    private Callable<ScanItem> createMulticastTask(PortProbe portProbe) {
        return () -> runMulticastTask(portProbe);
    }

    private Callable<ScanItem> createTcpTask(PortProbe portProbe) {
        return () -> runTcpCheckTask(portProbe);
    }

    /**
     * Stores device_name for the url_test messages, then queues one coordinator run; every
     * listener callback comes from that coordinator thread.
     */
    public synchronized void startSearch(String device_name) {
        this.deviceName = device_name;
        taskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                listener.onStarted();
                List<ScanItem> onTime = new ArrayList<>();
                // Every probe is submitted before any result is awaited, so the three pool threads
                // stay busy while results are being taken.
                for (PortProbe probe : probes) {
                    // shutdown makes this check true, which stops dispatching and result taking
                    // without calling onFinished or onError.
                    if (taskExecutor.isShutdown()) return;
                    dispatch(probe);
                }
                // Each constructor probe is submitted once, so one take per probe collects all the
                // results.
                for (PortProbe probe : probes) {
                    if (taskExecutor.isShutdown()) return;
                    try {
                        // take blocks until the next task finishes, in whatever order the tasks
                        // complete.
                        ScanItem task = completionService.take().get();
                        onTime.add(task);
                        // Progress uses integer division: with 131 probes, 1 result gives 0, 66
                        // results give 50, and 131 results give 100.
                        listener.onDeviceFound(onTime.size() * 100 / probes.size(), task);
                    } catch (InterruptedException | ExecutionException e) {
                        Logger.exception(e);
                        // A failed take stops the loop, so the remaining results are never
                        // collected and onFinished is not called.
                        listener.onError();
                        return;
                    }
                }
                listener.onFinished();
            }
        });
    }

    /**
     * Chooses the task kind from the probe action: a TCP connect, a UDP syn, or a url_test for
     * media share.
     */
    private void dispatch(PortProbe probe) {
        switch (probe.action) {
            case ACTION_TCP:
                completionService.submit(createTcpTask(probe));
                break;
            case ACTION_UDP:
                completionService.submit(createUdpTask(probe));
                break;
            case ACTION_MEDIA_SHARE:
                completionService.submit(createUrlTestTask(probe));
                break;
        }
    }

    public Callable<ScanItem> createBroadcastTask(PortProbe portProbe) {
        return () -> runBroadcastTask(portProbe);
    }

    /**
     * Port 5353 takes the multicast path, and every other UDP port uses the broadcast-socket path.
     */
    public Callable<ScanItem> createUdpTask(PortProbe portProbe) {
        if (portProbe.port == 5353) {
            return createMulticastTask(portProbe);
        } else {
            return createBroadcastTask(portProbe);
        }
    }

    /**
     * Stops accepting new work without interrupting running tasks, so a probe already in progress
     * still finishes or times out.
     */
    public synchronized void shutdown() {
        cachedPool.shutdown();
        fixedPool.shutdown();
        taskExecutor.shutdown();
    }

}
