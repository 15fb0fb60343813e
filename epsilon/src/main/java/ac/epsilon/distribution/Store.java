package ac.epsilon.distribution;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A directory of jars addressed by their digest.
 *
 * <p>Downloads are written through a temporary file, checked against the
 * expected size and digest, and moved into place by rename, so an
 * interrupted download leaves no entry. Every read re-checks the bytes.
 *
 * <p>Everything here blocks.
 */
public final class Store {

    /**
     * Up to this many jars at once.
     */
    private static final int DOWNLOADS = 4;

    private final Path root;

    private final String userAgent;

    /**
     * Built on first use.
     */
    private HttpClient http;

    /**
     * The digest an entry is named by; each lives under its own file-name prefix.
     */
    public enum Digest {
        SHA1("sha1", "SHA-1"),
        SHA256("sha256", "SHA-256");

        private final String prefix;

        private final String algorithm;

        Digest(String prefix, String algorithm) {
            this.prefix = prefix;
            this.algorithm = algorithm;
        }

        MessageDigest start() {
            try {
                return MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException impossible) {
                // Every Java platform implements both.
                throw new AssertionError(impossible);
            }
        }
    }

    /**
     * One thing to put in the store.
     */
    public record Artifact(URI url, Digest digest, String hex, long size) {
    }

    /**
     * A jar could neither be fetched nor already present.
     */
    public static final class Unavailable extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Unavailable(String reason, Throwable cause) {
            super(reason, cause);
        }
    }

    public Store(Path root, String userAgent) {
        this.root = root;
        this.userAgent = userAgent;
    }

    public boolean contains(Artifact artifact) {
        return contains(artifact.digest(), artifact.hex());
    }

    public boolean contains(Digest digest, String hex) {
        return Files.isRegularFile(entry(digest, hex));
    }

    /**
     * Bring every artifact into the store, in parallel; what is already there
     * is not downloaded again.
     *
     * @return the stored jar behind each artifact, in order
     * @throws Unavailable when anything cannot be had
     */
    public List<Path> fetch(List<Artifact> artifacts) {
        List<Future<Path>> pending = new ArrayList<>(artifacts.size());
        // Pool threads are never reused across calls, and shutdownNow in finally interrupts
        // downloads still running once one fails.
        ExecutorService downloads = Executors.newFixedThreadPool(DOWNLOADS);
        try {
            for (Artifact artifact : artifacts) {
                pending.add(downloads.submit(() -> fetch(artifact)));
            }
            List<Path> entries = new ArrayList<>(artifacts.size());
            // Results are collected in submission order, so the list matches the artifacts; the
            // first failure in that order is the one rethrown.
            for (Future<Path> entry : pending) entries.add(entry.get());
            return entries;
        } catch (ExecutionException failure) {
            // Unavailable and other unchecked failures from a worker are rethrown unwrapped so
            // callers see the original type.
            if (failure.getCause() instanceof RuntimeException cause) throw cause;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Unavailable("interrupted while fetching " + artifacts.size() + " jars", interrupted);
        } finally {
            downloads.shutdownNow();
        }
    }

    /**
     * Bring one artifact into the store and return it.
     *
     * @throws Unavailable when it can be neither fetched nor read back
     */
    public Path fetch(Artifact artifact) {
        Path entry = entry(artifact.digest(), artifact.hex());
        // An existing entry is rehashed before use; a corrupt or unreadable one is fetched again
        // and replaced.
        if (verifies(entry, artifact.digest(), artifact.hex())) return entry;

        HttpRequest request = HttpRequest.newBuilder(artifact.url())
                .header("User-Agent", userAgent)
                .timeout(Duration.ofSeconds(30))
                .build();
        // Each download gets its own temporary file in the store directory, so concurrent fetches
        // never share a file and the final rename stays on one file system.
        Path part = part();
        try {
            // Streamed to disk rather than held in memory.
            HttpResponse<InputStream> response =
                    http().send(request, HttpResponse.BodyHandlers.ofInputStream());
            MessageDigest digest = artifact.digest().start();
            long written;
            try (InputStream body = response.body();
                    OutputStream output =
                            new DigestOutputStream(Files.newOutputStream(part), digest)) {
                // The status is checked inside the try so the response body is still closed on a
                // non-200 reply.
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode());
                }
                // The copy stops as soon as more than the expected size arrives, so an oversized
                // body is never written out in full.
                written = copy(body, output, artifact.size());
            }
            String hex = HexFormat.of().formatHex(digest.digest());
            // Both size and digest must match; a correct digest with a wrong size still fails, and
            // the partial file is deleted in finally.
            if (written != artifact.size() || !hex.equals(artifact.hex())) {
                // Not the bytes the artifact names.
                throw new IOException("received "
                        + written + " bytes with " + artifact.digest().prefix + " " + hex);
            }
            return install(part, entry, artifact.digest(), artifact.hex());
        } catch (IOException failure) {
            throw new Unavailable("could not fetch " + artifact.url() + ": " + failure.getMessage(), failure);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Unavailable("interrupted while fetching " + artifact.url(), interrupted);
        } finally {
            // Deleting the temporary file is harmless after a successful rename, since it no
            // longer exists.
            delete(part);
        }
    }

    /**
     * Put bytes that arrived some other way into the store by their SHA-256.
     */
    public Path put(InputStream bytes) {
        Path part = part();
        try {
            MessageDigest digest = Digest.SHA256.start();
            try (InputStream input = bytes; OutputStream output = new DigestOutputStream(Files.newOutputStream(part), digest)) {
                input.transferTo(output);
            }
            String hex = HexFormat.of().formatHex(digest.digest());
            Path entry = entry(Digest.SHA256, hex);
            // Bytes already present under the same hash are kept, and the new copy is discarded.
            return verifies(entry, Digest.SHA256, hex) ? entry : install(part, entry, Digest.SHA256, hex);
        } catch (IOException failure) {
            throw new Unavailable("could not write to " + root + ": " + failure.getMessage(), failure);
        } finally {
            delete(part);
        }
    }

    private Path entry(Digest digest, String hex) {
        // The prefix keeps a SHA-1 and a SHA-256 entry with the same hex apart, for example
        // sha1-ab12.jar and sha256-ab12.jar.
        return root.resolve(digest.prefix + "-" + hex + ".jar");
    }

    private Path part() {
        try {
            Files.createDirectories(root);
            return Files.createTempFile(root, "part-", ".tmp");
        } catch (IOException failure) {
            throw new Unavailable("could not write to " + root + ": " + failure.getMessage(), failure);
        }
    }

    /**
     * Move into place by rename, but tolerate a failed rename when an entry
     * with the same verified bytes is already present: the store is
     * content-addressed, so that entry is as good as this one.
     */
    private Path install(Path part, Path entry, Digest digest, String hex) throws IOException {
        try {
            Files.move(part, entry, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            // A failed rename is only forgiven when another writer already installed matching
            // bytes under the same name.
            if (!verifies(entry, digest, hex)) throw failure;
        }
        return entry;
    }

    private static boolean verifies(Path entry, Digest digest, String hex) {
        if (!Files.isRegularFile(entry)) return false;
        MessageDigest actual = digest.start();
        try (InputStream input = Files.newInputStream(entry);
                OutputStream sink = new DigestOutputStream(OutputStream.nullOutputStream(), actual)) {
            input.transferTo(sink);
        } catch (IOException unreadable) {
            // An entry we cannot read is one we may still be able to fetch.
            return false;
        }
        return HexFormat.of().formatHex(actual.digest()).equals(hex);
    }

    private static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            // The limit is tested before writing, so at most the expected size reaches the file.
            if (total > limit) throw new IOException("longer than " + limit + " bytes");
            output.write(buffer, 0, read);
        }
        return total;
    }

    private static void delete(Path part) {
        try {
            Files.deleteIfExists(part);
        } catch (IOException ignored) {
        }
    }

    /**
     * Synchronized because parallel fetches can call this at once; without it two clients could be
     * built.
     */
    private synchronized HttpClient http() {
        if (http == null) {
            http = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
        }
        return http;
    }
}
