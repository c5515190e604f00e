package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Runs the receiver stand-in (stubs/receiver/start.sh) for a test: its address and pairing code,
 * the lines it logs, and commands to it, as a person at the receiver would give them.
 */
public class ReceiverStandIn implements AutoCloseable {
    /** This machine's address on the stand-in's link, and the link's broadcast address. */
    public static final String PHONE_ADDRESS = "10.77.0.1";
    public static final String BROADCAST_ADDRESS = "10.77.0.255";

    private final Process process;
    private final Writer commands;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    private String address;
    private String pairingCode;

    public ReceiverStandIn(String... options) throws IOException, InterruptedException {
        File script = new File(root(), "stubs/receiver/start.sh");
        List<String> command = new ArrayList<>(Arrays.asList("bash", script.getPath()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the stand-in was stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        try {
            address = await(line -> line.startsWith("address "), 60).substring(8);
            pairingCode = await(line -> line.startsWith("pairing code "), 10).substring(13);
            await(line -> line.equals("ready"), 10);
        } catch (AssertionError e) {
            // A stand-in that did not start (its ports busy) must not outlive the test.
            process.destroyForcibly();
            throw e;
        }
    }

    private static File root() {
        File dir = new File("").getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/receiver").isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir;
    }

    public String address() {
        return address;
    }

    public String pairingCode() {
        return pairingCode;
    }

    /** A command on the stand-in's standard input: send JSON, mute, unmute, forbid N. */
    public void command(String line) throws IOException {
        commands.write(line + "\n");
        commands.flush();
    }

    /** The next logged line that matches, waiting at most the given seconds; fails otherwise. */
    public String await(Predicate<String> match, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            long left = end - System.nanoTime();
            String line = left > 0 ? lines.poll(left, TimeUnit.NANOSECONDS) : null;
            if (line == null) {
                throw new AssertionError("the receiver stand-in logged no such line; it logged " + seen);
            }
            seen.add(line);
            if (match.test(line)) {
                return line;
            }
        }
    }

    /** The next line the stand-in got from the phone that contains the given text. */
    public String awaitReceived(String text, int seconds) throws InterruptedException {
        return await(line -> line.startsWith("< ") && line.contains(text), seconds);
    }

    @Override
    public void close() throws IOException {
        try {
            command("quit");
        } catch (IOException ignored) {
            // already gone
        }
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
    }
}
