package stubs;

import android.content.Context;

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

/**
 * Runs the outside-servers stand-in (stubs/services/start.sh: country lookup, update list, log
 * upload) on loopback for a test, and points the app's setting "services_url" at it.
 */
public class ServicesStandIn implements AutoCloseable {
    private final Process process;
    private final Writer commands;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<String> seen = new ArrayList<>();
    public final String url;

    public ServicesStandIn(Context context, String... options) throws IOException, InterruptedException {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/services").isDirectory()) {
            root = root.getParentFile();
        }
        List<String> command = new ArrayList<>(Arrays.asList("bash", new File(root, "stubs/services/start.sh").getPath()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        url = "http://127.0.0.1:" + await("port ", 60).substring(5);
        context.getSharedPreferences("qshare_prefs", Context.MODE_PRIVATE).edit().putString("services_url", url).commit();
    }

    /** A command on standard input: "country CC", "latest NAME:CODE", "fail true". */
    public void command(String line) throws IOException {
        commands.write(line + "\n");
        commands.flush();
    }

    /** The next logged line that contains the text, waiting at most the given seconds. */
    public String await(String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            String line = lines.poll(Math.max(0, end - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                throw new AssertionError("the services stand-in logged no \"" + text + "\"; it logged " + seen);
            }
            seen.add(line);
            if (line.contains(text)) {
                return line;
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
