package ac.epsilon.session;

import ac.epsilon.distribution.Store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The Minecraft client runtime of each {@link Client}: Mojang's client jar and libraries, fetched
 * into the runtime cache, with the plugin's client classes loaded beside them in a class loader of
 * their own.
 *
 * <p>Initialized on the server thread, fetched again on the updates thread, and asked for runtimes
 * on the network threads; every entry point is safe to call from any of them.
 */
public final class ClientRuntimes {

    /** Mojang's version manifest, unless the system property {@code epsilon.runtime-manifest} names another. */
    private static final URI MANIFEST = URI.create(System.getProperty("epsilon.runtime-manifest",
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"));

    /** The client classes, a jar nested in the plugin jar so the plugin's own loader never loads them. */
    private static final String CLIENT_CLASSES = "/epsilon/client-runtime.jar";

    /**
     * Both collections are read and written only while holding the class lock.
     */
    private static final Map<Client, Supplier<ClientRuntime>> RUNTIMES = new EnumMap<>(Client.class);
    private static final List<URLClassLoader> LOADERS = new ArrayList<>();

    private ClientRuntimes() {
    }

    /**
     * Fetches every client's runtime into the cache and loads it.
     *
     * @throws Store.Unavailable when a jar can be neither fetched nor read from the cache
     */
    public static synchronized void initialize(Path cache, Consumer<String> log) {
        // Drops earlier loaders first; if the download below fails, create() throws until a later
        // initialize succeeds.
        close();
        Store store = new Store(cache, "Epsilon");
        Map<Client, List<Path>> jars = download(store, log);
        Path classes;
        try (InputStream nested = ClientRuntimes.class.getResourceAsStream(CLIENT_CLASSES)) {
            if (nested == null) throw new IllegalStateException("the plugin jar holds no " + CLIENT_CLASSES);
            classes = store.put(nested);
        } catch (IOException unreadable) {
            throw new IllegalStateException("could not read " + CLIENT_CLASSES, unreadable);
        }
        for (var entry : jars.entrySet()) {
            // A copy, with the client classes last, so the Minecraft jars come first on the
            // loader's path.
            List<Path> path = new ArrayList<>(entry.getValue());
            path.add(classes);
            URLClassLoader loader = new Loader(entry.getKey(), path);
            LOADERS.add(loader);
            RUNTIMES.put(entry.getKey(), factory(loader));
            log.accept("Loaded the Minecraft " + entry.getKey().jar() + " client runtime");
        }
    }

    /**
     * Brings every client's runtime into the store without loading it.
     *
     * @throws Store.Unavailable while it cannot be had
     */
    public static void fetch(Store store, Consumer<String> log) {
        // Not synchronized: it only fills the store and leaves the loaded runtimes as they are.
        download(store, log);
    }

    /**
     * A fresh runtime for one session.
     *
     * @throws IllegalStateException before {@link #initialize} or after {@link #close}
     * @throws IllegalArgumentException for a client without a runtime, such as {@code null}
     */
    public static ClientRuntime create(Client client) {
        Supplier<ClientRuntime> factory;
        synchronized (ClientRuntimes.class) {
            if (RUNTIMES.isEmpty()) throw new IllegalStateException("the client runtimes are not loaded");
            // A null client finds no factory and is reported below as an IllegalArgumentException.
            factory = client == null ? null : RUNTIMES.get(client);
        }
        if (factory == null) throw new IllegalArgumentException("no client runtime for " + client);
        // Called outside the lock, so building one session's runtime does not hold up the others.
        return factory.get();
    }

    /** Drops the runtimes and closes their class loaders; harmless when there are none. */
    public static synchronized void close() {
        RUNTIMES.clear();
        for (URLClassLoader loader : LOADERS) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // The loader is unusable either way.
            }
        }
        LOADERS.clear();
    }

    /** Each client's jars, client jar first, in the store. */
    private static Map<Client, List<Path>> download(Store store, Consumer<String> log) {
        // No digest is passed, so the manifest itself is read unchecked.
        JsonObject manifest = json(MANIFEST, null);
        Map<Client, List<Path>> jars = new EnumMap<>(Client.class);
        for (Client client : Client.values()) {
            JsonObject listed = null;
            // The loop does not stop at a match, so the last entry with this id wins.
            for (JsonElement version : manifest.getAsJsonArray("versions")) {
                if (version.getAsJsonObject().get("id").getAsString().equals(client.jar())) {
                    listed = version.getAsJsonObject();
                }
            }
            if (listed == null) throw new Store.Unavailable("Mojang lists no Minecraft " + client.jar(), null);
            // The version document must match the SHA-1 the manifest gives for it.
            JsonObject version = json(URI.create(listed.get("url").getAsString()), listed.get("sha1").getAsString());
            List<Store.Artifact> artifacts = new ArrayList<>();
            // Added first so the client jar heads each client's list.
            artifacts.add(artifact(version.getAsJsonObject("downloads").getAsJsonObject("client")));
            for (JsonElement library : version.getAsJsonArray("libraries")) {
                JsonObject downloads = library.getAsJsonObject().getAsJsonObject("downloads");
                // Libraries with rules are platform natives, which the server has no use for.
                if (library.getAsJsonObject().has("rules") || downloads == null || !downloads.has("artifact")) continue;
                artifacts.add(artifact(downloads.getAsJsonObject("artifact")));
            }
            jars.put(client, store.fetch(artifacts));
            log.accept("Fetched the Minecraft " + client.jar() + " client runtime (" + artifacts.size() + " jars)");
        }
        return jars;
    }

    private static Store.Artifact artifact(JsonObject download) {
        return new Store.Artifact(URI.create(download.get("url").getAsString()), Store.Digest.SHA1,
                download.get("sha1").getAsString(), download.get("size").getAsLong());
    }

    /**
     * Reads a JSON document, checked against its SHA-1 when one is given.
     *
     * @throws Store.Unavailable when it cannot be had or is not what was asked for
     */
    private static JsonObject json(URI uri, String sha1) {
        try (HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15)).build()) {
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "Epsilon").build(), HttpResponse.BodyHandlers.ofByteArray());
            // Redirects are already followed, so any status other than 200 is a failure.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            // HexFormat.of() formats lowercase hex, so a digest given in uppercase never matches.
            if (sha1 != null && !sha1.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(response.body())))) {
                throw new IOException("SHA-1 does not match");
            }
            // A document that is not a JSON object throws a RuntimeException, which the catch
            // below reports as Unavailable.
            return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException | NoSuchAlgorithmException failure) {
            // A refused connection carries no message, only its type.
            throw new Store.Unavailable("could not read " + uri + ": "
                    + (failure.getMessage() == null ? failure : failure.getMessage()), failure);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            throw new Store.Unavailable("interrupted while reading " + uri, interrupted);
        }
    }

    @SuppressWarnings("unchecked")
    private static Supplier<ClientRuntime> factory(ClassLoader loader) {
        try {
            // Loaded and initialized through the runtime's own loader; factory() is static, so it
            // is invoked with no receiver.
            return (Supplier<ClientRuntime>) Class.forName("ac.epsilon.inventory.client.VanillaItems", true, loader)
                    .getMethod("factory").invoke(null);
        } catch (InvocationTargetException failure) {
            // Unwraps the reflection wrapper so callers see the factory's own exception.
            if (failure.getCause() instanceof RuntimeException cause) throw cause;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("the client runtime classes are unusable", failure);
        }
    }

    /**
     * Loads Minecraft's and the client runtime's classes from its own jars before asking the
     * plugin's loader, which supplies Epsilon, PacketEvents and the server's libraries.
     */
    private static final class Loader extends URLClassLoader {

        Loader(Client client, List<Path> jars) {
            // The plugin's loader is the parent, for everything the runtime's jars do not hold.
            super("epsilon-" + client.jar(), urls(jars), ClientRuntimes.class.getClassLoader());
        }

        private static URL[] urls(List<Path> jars) {
            URL[] urls = new URL[jars.size()];
            try {
                for (int i = 0; i < urls.length; i++) urls[i] = jars.get(i).toUri().toURL();
            } catch (MalformedURLException impossible) {
                throw new IllegalStateException(impossible);
            }
            return urls;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes outside these packages are loaded parent-first as usual.
            if (!(name.startsWith("net.minecraft.") || name.startsWith("com.mojang.")
                    || name.startsWith("ac.epsilon.world.client.") || name.startsWith("ac.epsilon.inventory.client."))) {
                return super.loadClass(name, resolve);
            }
            // The same lock the parent-first path takes for this name, so one class is never
            // defined twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException absent) {
                        // A listed package absent from these jars still falls back to the parent.
                        return super.loadClass(name, resolve);
                    }
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }
    }
}
