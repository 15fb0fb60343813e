package ac.epsilon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The Mojang download stand-in in a process of its own on a loopback port, serving the Minecraft stand-in's
 * jar, so that a test can take it down. Point {@code epsilon.runtime-manifest} at {@link #MANIFEST} before
 * ClientRuntimes loads.
 */
final class Mojang {

    /**
     * Chosen once per JVM, so MANIFEST stays valid across every start and stop of the server.
     */
    static final int PORT = Proc.freePort();
    static final String MANIFEST = "http://127.0.0.1:" + PORT + "/mc/game/version_manifest_v2.json";

    private static Process process;

    private Mojang() {
    }

    /** Serves the given version ids, by default both clients' ({@code 26.1.2}, {@code 26.2}). */
    static synchronized void start(String... versions) {
        // A second start replaces the running process instead of leaving it holding the port.
        stop();
        // The classpath is wherever standin.mojang.Main was loaded from. Version ids are appended
        // after the port and jar.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(standin.mojang.Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).toString(),
                "standin.mojang.Main", String.valueOf(PORT), System.getProperty("minecraft.jar")));
        command.addAll(versions.length == 0 ? List.of("26.1.2", "26.2") : List.of(versions));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // It prints this line once it listens.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            // Errors are merged into the output. A null line means the process exited before
            // listening, and any other line is shown as the failure.
            if (line == null || !line.startsWith("Serving")) throw new IllegalStateException("Mojang stand-in: " + line);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    static synchronized void stop() {
        if (process == null) return;
        process.destroy();
        // Waiting for exit lets the port be bound again by the next start.
        process.onExit().join();
        process = null;
    }
}
