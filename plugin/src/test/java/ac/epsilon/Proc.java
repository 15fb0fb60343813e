package ac.epsilon;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A program of the stand-in world in a process of its own: the server, a bot or the release origin,
 * started from the jars the build made. Its output lines are kept, and lines are typed on its standard
 * input as a user would.
 */
final class Proc implements AutoCloseable {

    private final Process process;
    private final PrintWriter in;
    /**
     * The reader thread appends while the test thread reads by index, so the list must allow both
     * at once.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    private Proc(Path dir, List<String> command) {
        try {
            // Standard error is merged, so errors land in lines as well.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        in = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (var out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Reading ends at end of stream, once the process exits.
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread keeps a hung process's reader from holding the test JVM open.
        reader.setDaemon(true);
        reader.start();
    }

    /** {@code java [options] -jar <jar system property> args…} in the folder. */
    static Proc java(Path dir, String jar, List<String> options, String... args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(options);
        // The jar's path comes from the system property whose name is given.
        command.addAll(List.of("-jar", System.getProperty(jar)));
        command.addAll(List.of(args));
        return new Proc(dir, command);
    }

    /** The stand-in server in the folder, with Epsilon and PacketEvents in its plugins folder. */
    static Proc server(Path dir, int port, String manifest) throws IOException {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // Existing jars are kept, so a restart reuses them and a jar placed beforehand is not
        // overwritten.
        if (!Files.exists(plugins.resolve("Epsilon.jar"))) {
            Files.copy(Path.of(System.getProperty("epsilon.jar")), plugins.resolve("Epsilon.jar"));
        }
        Path packetevents = Path.of(System.getProperty("packetevents.jar"));
        if (!Files.exists(plugins.resolve(packetevents.getFileName()))) {
            Files.copy(packetevents, plugins.resolve(packetevents.getFileName()));
        }
        Proc server = java(dir, "server.jar", List.of("-Dserver.port=" + port, "-Depsilon.runtime-manifest=" + manifest));
        // Returns only once the server has logged "Done;".
        server.await("Done;");
        return server;
    }

    /** A bot joining the server as a player, once it has loaded into the world. */
    static Proc bot(Path dir, int port, String name, String... options) {
        List<String> args = new ArrayList<>(List.of("--name", name, "--port", String.valueOf(port)));
        args.addAll(List.of(options));
        return java(dir, "bot.jar", List.of(), args.toArray(String[]::new));
    }

    void type(String line) {
        in.println(line);
    }

    /** Waits up to 20 s for a line containing the text, and returns it. */
    String await(String text) {
        return after(0, text);
    }

    /** Types the line and waits for an answer containing the text. */
    String ask(String line, String text) {
        // Counting lines before typing means only output after this command can match.
        int seen = lines.size();
        type(line);
        return after(seen, text);
    }

    private String after(int seen, String text) {
        // 400 × 50 ms gives the 20 s limit.
        for (int i = 0; i < 400; i++) {
            for (int at = seen; at < lines.size(); at++) if (lines.get(at).contains(text)) return lines.get(at);
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the wait ends in failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // fail always throws. Its generic return type lets it stand as the return value.
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", lines));
    }

    /**
     * Scans every line since start, not just those after the last command.
     */
    boolean saw(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** Waits up to 20 s for the process to end on its own, and returns its exit code. */
    int exit() throws InterruptedException {
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) fail("still running:\n" + String.join("\n", lines));
        return process.exitValue();
    }

    static int freePort() {
        // Port 0 lets the system choose. The socket closes before returning, so a child process
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    @Override
    public void close() {
        // Waiting for exit releases the process's port and folder before the next test uses them.
        process.destroy();
        process.onExit().join();
    }
}
