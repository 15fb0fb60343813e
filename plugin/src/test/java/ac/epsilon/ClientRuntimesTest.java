/*
 * Exercises the ClientRuntimes lifecycle: initialize fetches the client jar into a cache folder
 * from the download server named by the epsilon.runtime-manifest property, create hands out a
 * runtime per client, and close unloads them. The property is set in a static block so it is in
 * place before ClientRuntimes reads it. The download process runs for the whole class, and close
 * runs after each test so the next one starts with nothing loaded. jar checks the cache holds
 * exactly two entries, and working proves a runtime decodes through its own class loader.
 */
package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.distribution.Store;
import ac.epsilon.session.Client;
import ac.epsilon.session.ClientRuntime;
import ac.epsilon.session.ClientRuntimes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Minecraft client runtimes fetched from the Mojang stand-in on loopback and loaded. */
class ClientRuntimesTest {

    static {
        System.setProperty("epsilon.runtime-manifest", Mojang.MANIFEST);
    }

    /**
     * A new folder for each test, so every test starts from an empty cache.
     */
    @TempDir
    Path cache;
    private final List<String> log = new ArrayList<>();

    @BeforeAll
    static void serve() {
        Mojang.start();
    }

    @AfterAll
    static void shut() {
        Mojang.stop();
    }

    @AfterEach
    void close() {
        ClientRuntimes.close();
    }

    /** The cached client jar, stored by its SHA-1 beside the nested client classes (by SHA-256). */
    private Path jar() throws IOException {
        try (Stream<Path> entries = Files.list(cache)) {
            List<String> names = entries.map(entry -> entry.getFileName().toString()).sorted().toList();
            // Two entries, the jar and the nested classes; sorting puts the sha1- name before the
            // sha256- one, so getFirst is the jar.
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.getFirst().startsWith("sha1-") && names.getLast().startsWith("sha256-"), names.toString());
            return cache.resolve(names.getFirst());
        }
    }

    /** A runtime from its own class loader that decodes items and chunk sections. */
    private static ClientRuntime working(Client client) {
        ClientRuntime runtime = ClientRuntimes.create(client);
        // A class loader other than the test's shows the codec class was loaded apart from the
        // test class path.
        assertNotEquals(ClientRuntimesTest.class.getClassLoader(), runtime.items().getClass().getClassLoader());
        // item takes a type name, a count and component bytes; an empty array gives a plain stick,
        // whose stack limit of 64 comes from its type.
        assertEquals("minecraft:stick", runtime.items().item("minecraft:stick", 3, new byte[0]).type());
        assertEquals(64, runtime.items().item("minecraft:stick", 3, new byte[0]).maxSize());
        // A column of state 1 must decode with state 1 in the lowest section's fourth layer, at
        // local y 3.
        assertEquals(1, runtime.world().sections(Frames.column(1), 24).getFirst().state(0, 3, 0));
        return runtime;
    }

    @Test
    void initializeLoadsEachClientsRuntimeAndFetchesOnlyWhatIsMissing() throws IOException {
        ClientRuntimes.initialize(cache, log::add);
        ClientRuntime first = working(Client.V_26_1);
        ClientRuntime other = working(Client.V_26_2);
        // A fresh runtime per session, and a class loader per client.
        assertNotSame(first.items(), working(Client.V_26_1).items());
        assertNotEquals(first.items().getClass().getClassLoader(), other.items().getClass().getClassLoader());
        // A download would install a new file; the old one keeps the time it is given here.
        Path jar = jar();
        Files.setLastModifiedTime(jar, FileTime.fromMillis(0));
        ClientRuntimes.initialize(cache, log::add);
        working(Client.V_26_2);
        // The same name and a time still at 0 show the second initialize used the cached jar and
        // installed nothing.
        assertEquals(jar, jar());
        assertEquals(0, Files.getLastModifiedTime(jar).toMillis());
    }

    @Test
    void aCorruptCachedJarIsFetchedAgain() throws IOException {
        ClientRuntimes.initialize(cache, log::add);
        // Closed first, so the second initialize has to load again from the cache.
        ClientRuntimes.close();
        Path jar = jar();
        // Zeros of the same length keep the size right, so only a digest check can tell the file
        // is corrupt.
        Files.write(jar, new byte[(int) Files.size(jar)]);

        ClientRuntimes.initialize(cache, log::add);
        working(Client.V_26_1);
        // After initializing again, the cached jar equals the served one, whose path the
        // minecraft.jar property gives.
        assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("minecraft.jar"))), Files.readAllBytes(jar));
    }

    @Test
    void initializeThrowsUnavailableWhileARuntimeCannotBeHad() {
        try {
            ClientRuntimes.initialize(cache, log::add);
            // With the download process stopped, initialize throws Store.Unavailable even though
            // the first call filled the cache.
            Mojang.stop();
            assertThrows(Store.Unavailable.class, () -> ClientRuntimes.initialize(cache, log::add));
            // The failed attempt leaves nothing loaded.
            assertThrows(IllegalStateException.class, () -> ClientRuntimes.create(Client.V_26_1));

            // Serving only 26.1.2, the failure names the 26.2 client whose runtime cannot be had.
            Mojang.start("26.1.2");
            var missing = assertThrows(Store.Unavailable.class, () -> ClientRuntimes.initialize(cache, log::add));
            assertTrue(missing.getMessage().contains("26.2"), missing.getMessage());
        } finally {
            // Restarts with both versions however the test ends, because the process is shared
            // with the rest of the class.
            Mojang.start();
        }
    }

    @Test
    void createAnswersOnlyWhileRuntimesAreLoaded() {
        var before = assertThrows(IllegalStateException.class, () -> ClientRuntimes.create(Client.V_26_1));
        assertTrue(before.getMessage().contains("not loaded"), before.getMessage());
        ClientRuntimes.initialize(cache, log::add);
        // While runtimes are loaded, a null client is an argument error rather than a not-loaded
        // one.
        assertThrows(IllegalArgumentException.class, () -> ClientRuntimes.create(null));
        ClientRuntimes.close();
        // A second close is accepted, and create then fails as before loading.
        ClientRuntimes.close();
        assertThrows(IllegalStateException.class, () -> ClientRuntimes.create(Client.V_26_2));
    }
}
