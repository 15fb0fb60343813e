/*
 * Tests Store against a local HTTP server that serves the same bytes at /a.jar and counts each
 * request. Artifacts are built from the server's real port and a hex digest of those bytes. The
 * served counter shows whether fetch downloaded an entry or reused one. The temporary root shows
 * which files remain after a failed fetch.
 */
package ac.epsilon.distribution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

    /**
     * Store checks only the length and the digest, so any bytes can serve as the artifact.
     */
    private static final byte[] JAR = "not really a jar".getBytes(StandardCharsets.UTF_8);

    private final AtomicInteger served = new AtomicInteger();
    private final HttpServer http = serve();

    private HttpServer serve() {
        try {
            // Port 0 lets the operating system pick a free port, which artifact later reads back
            // through getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/a.jar", exchange -> {
                served.incrementAndGet();
                // The declared length matches the body, so the client receives exactly JAR.length
                // bytes.
                exchange.sendResponseHeaders(200, JAR.length);
                try (var body = exchange.getResponseBody()) {
                    body.write(JAR);
                }
            });
            server.start();
            return server;
        } catch (java.io.IOException failure) {
            throw new AssertionError(failure);
        }
    }

    @AfterEach
    void stop() {
        // Delay 0 stops the server at once. Each test instance creates its own server, so it must
        // be stopped after every test.
        http.stop(0);
    }

    /**
     * The algorithm name must match digest for the artifact to verify. size is passed separately
     * so a test can declare a wrong one.
     */
    private Store.Artifact artifact(Store.Digest digest, String algorithm, long size) throws Exception {
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(JAR));
        return new Store.Artifact(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/a.jar"),
                digest, hex, size);
    }

    @Test
    void fetchesVerifiesAndReusesEntries(@TempDir Path root) throws Exception {
        Store store = new Store(root, "Epsilon/test");
        Store.Artifact sha1 = artifact(Store.Digest.SHA1, "SHA-1", JAR.length);
        Store.Artifact sha256 = artifact(Store.Digest.SHA256, "SHA-256", JAR.length);
        // Two digest kinds for the same URL make two entries and two downloads, and each entry's
        // file name starts with its digest kind.
        List<Path> entries = store.fetch(List.of(sha1, sha256));
        assertArrayEquals(JAR, Files.readAllBytes(entries.get(0)));
        assertTrue(entries.get(0).getFileName().toString().startsWith("sha1-"));
        assertTrue(store.contains(sha256));
        assertEquals(2, served.get());

        // The second fetch verifies the stored entry instead of trusting that the file exists, so
        // overwriting the file forces a third download.
        store.fetch(sha1);
        assertEquals(2, served.get(), "a verified entry is not downloaded again");
        Files.writeString(entries.get(0), "corrupt");
        assertArrayEquals(JAR, Files.readAllBytes(store.fetch(sha1)));
        assertEquals(3, served.get(), "a corrupt entry is fetched again");
    }

    @Test
    void refusesBytesOfTheWrongSizeOrDigest(@TempDir Path root) throws Exception {
        Store store = new Store(root, "Epsilon/test");
        // The declared size is one byte smaller than what the server sends, so the fetch fails
        // with a message containing "longer than".
        Store.Artifact shorter = artifact(Store.Digest.SHA256, "SHA-256", JAR.length - 1);
        assertTrue(assertThrows(Store.Unavailable.class, () -> store.fetch(shorter)).getMessage()
                .contains("longer than"));
        // The size is correct but the digest "00" cannot match, so verification fails. Afterwards
        // the entry is absent, and root holds no files at all.
        Store.Artifact wrong = new Store.Artifact(shorter.url(), Store.Digest.SHA256, "00", JAR.length);
        assertThrows(Store.Unavailable.class, () -> store.fetch(List.of(wrong)));
        assertFalse(store.contains(wrong));
        try (var left = Files.list(root)) {
            assertEquals(0, left.count(), "no partial download is left behind");
        }
    }
}
