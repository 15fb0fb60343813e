/*
 * Runs the plugin's self-update cycle against a release origin process. Two release jars are made
 * from the same built plugin jar and differ only in the version written into them. The server
 * starts on the older one, and the origin publishes the newer one, which the running plugin stages
 * under plugins/update and which replaces the installed jar at the next restart. Withdrawing the
 * newer build's SHA-256 digest at the origin then makes the restarted plugin report the withdrawal
 * and stop punishing. Each step is checked through the server's console output and the epsilon
 * version command.
 */
package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Self-update end to end: release builds of Epsilon on the stand-in server, polling the release origin stand-in. */
class UpdateTest {

    /** A release build of the plugin: the built jar with its release identity added, as -Prelease adds it. */
    private static Path release(Path dir, String version, int origin, String key) throws Exception {
        Path jar = dir.resolve("Epsilon-" + version + ".jar");
        Files.copy(Path.of(System.getProperty("epsilon.jar")), jar);
        // The jar is opened as a zip file system, and closing it at the end of the try block is
        // what writes release.properties into the copied jar, so the path is returned only after
        // that close.
        try (var zip = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of())) {
            Files.writeString(zip.getPath("epsilon/release.properties"), "version=" + version + "\ncommit=c0ffee\n"
                    + "origin=http://127.0.0.1:" + origin + "\nkeys=" + key + "\n", StandardCharsets.UTF_8);
        }
        return jar;
    }

    /**
     * A new process starts on the same server folder and port only after the old one has exited,
     * so the staged update is applied by the new process.
     */
    private static Proc restart(Proc server, Path dir, int port) throws Exception {
        server.ask("stop", "Stopping the server");
        server.exit();
        return Proc.server(dir, port, Mojang.MANIFEST);
    }

    @Test
    void stagesANewerReleaseThatTakesOverAtRestartAndStandsDownWhenItIsWithdrawn(@TempDir Path dir) throws Exception {
        int originPort = Proc.freePort(), port = Proc.freePort();
        String key;
        // The signing key is the first line printed by the origin tool's key command, and both
        // releases embed it together with the origin's port.
        try (Proc keys = Proc.java(dir, "origin.jar", List.of(), "key", "origin")) {
            keys.exit();
            key = keys.lines.getFirst();
        }
        Path older = release(dir, "1.0.0", originPort, key), newer = release(dir, "1.1.0", originPort, key);
        Path server = Files.createDirectories(dir.resolve("server/plugins")).getParent();
        // Only the older release is installed at first, so the newer one can reach the server only
        // through the origin.
        Files.copy(older, server.resolve("plugins/Epsilon.jar"));
        Mojang.start();
        try (Proc origin = Proc.java(dir, "origin.jar", List.of(), "serve", String.valueOf(originPort), "origin")) {
            origin.await("Release origin on");
            origin.ask("publish " + newer + " 1.1.0 c0ffee", "manifest 1: release 1.1.0");

            Proc running = Proc.server(server, port, Mojang.MANIFEST);
            running.await("Release 1.1.0 is ready and takes over at the next restart.");
            running.ask("epsilon version", "updates ∙ release 1.1.0 takes over at the next restart");
            // The staged file must match the published newer jar byte for byte.
            assertArrayEquals(Files.readAllBytes(newer), Files.readAllBytes(server.resolve("plugins/update/Epsilon.jar")));

            running = restart(running, server, port);
            running.await("Updated Epsilon.jar from update");
            running.ask("epsilon version", "build ∙ release 1.1.0 from c0ffee");

            // The withdrawal names the build by the hex SHA-256 of the newer jar's bytes, the jar
            // that is installed after the first restart.
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(newer)));
            origin.ask("withdraw " + sha256, "manifest 2");
            running = restart(running, server, port);
            running.await("Release 1.1.0 was withdrawn. Epsilon keeps checking but stops punishing until the server restarts.");
            running.ask("epsilon version", "enforcing ∙ no, release 1.1.0 was withdrawn");
            running.ask("stop", "Stopping the server");
            assertEquals(0, running.exit());
        } finally {
            Mojang.stop();
        }
    }
}
