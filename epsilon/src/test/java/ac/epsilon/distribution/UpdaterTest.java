/*
 * Runs the real Updater end to end against an HTTP origin on a fixed loopback port and a minimal
 * Bukkit server whose update folder is chosen at each start. Each test first sets what the origin
 * answers, through offer or the status and manifest fields, then calls start. start writes the
 * running jar, builds a plugin around it and blocks until a log line with the awaited prefix
 * appears. The origin, the server stub and the key are static and shared by all tests. Several
 * starts within one test share one temporary server folder, and with it the staged jar and the
 * ledger.
 */
package ac.epsilon.distribution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater of a release build (test resource epsilon/release.properties) against a loopback origin. */
class UpdaterTest {

    /**
     * A fixed Ed25519 pair that offer uses to seal every manifest the origin serves, built from
     * the Base64 X.509 public and PKCS#8 private encodings below.
     */
    private static final KeyPair RELEASE_KEY;

    static {
        try {
            var ed25519 = KeyFactory.getInstance("Ed25519");
            RELEASE_KEY = new KeyPair(
                    ed25519.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(
                            "MCowBQYDK2VwAyEAnR0wEBK4lL01qBdbI4+yVgTXAt3EavIVJMYtiOjwD88="))),
                    ed25519.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(
                            "MC4CAQAwBQYDK2VwBCIEIOS3u2ZJU384nK018Jf44zAZl/wk/2PLIoLD3oaVdHH/"))));
        } catch (Exception impossible) {
            // Failing here makes class initialisation fail, so no test runs without the key.
            throw new AssertionError(impossible);
        }
    }

    /** What the origin answers at /manifest: a status and a body; the jars it serves by SHA-256. */
    private static volatile int status;
    /**
     * Volatile because the HttpServer handler threads read status and manifest while the test
     * thread replaces them between starts.
     */
    private static volatile byte[] manifest;
    /**
     * Keyed by the lowercase hex SHA-256 that offer computes, which is also the file name the
     * updater requests under /core/; entries are never removed, so a jar offered earlier stays
     * downloadable.
     */
    private static final Map<String, byte[]> JARS = new ConcurrentHashMap<>();
    private static HttpServer origin;
    /** The server folder of the running test. */
    private static volatile Path folder;
    /**
     * A path relative to folder, read by the stub's getUpdateFolderFile; the value "plugins" makes
     * the update folder the plugins folder itself.
     */
    private static volatile String updateFolder;

    /**
     * Messages of the Epsilon logger as the handlers added in start receive them; a copy-on-write
     * list lets a handler append while await streams the list on the test thread.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void serve() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
        origin.createContext("/manifest", exchange -> {
            byte[] body = manifest;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.createContext("/core/", exchange -> {
            // For a request to /core/<hex>.jar, cutting the prefix and removing ".jar" leaves the
            // hash used as the JARS key.
            String name = exchange.getRequestURI().getPath().substring("/core/".length());
            byte[] jar = JARS.get(name.replace(".jar", ""));
            // A length of -1 sends the 404 with no body; a known hash gets 200 with the jar's
            // exact length.
            exchange.sendResponseHeaders(jar == null ? 404 : 200, jar == null ? -1 : jar.length);
            if (jar != null) exchange.getResponseBody().write(jar);
            exchange.close();
        });
        origin.start();
        // Installs one global Bukkit server for the whole class: its plugin manager routes
        // listeners and events through HandlerList, player and plugin lookups find nothing, and
        // the Minecraft version reads 26.1.2.
        Bukkit.setServer(new Server() {
            @Override public PluginManager getPluginManager() {
                return new PluginManager() {
                    @Override public void registerEvents(Listener listener, Plugin plugin) { HandlerList.register(listener, plugin); }
                    @Override public Plugin getPlugin(String name) { return null; }
                    @Override public void callEvent(Event event) { HandlerList.call(event); }
                };
            }
            // Any use of the scheduler throws instead of running a task.
            @Override public BukkitScheduler getScheduler() { throw new UnsupportedOperationException(); }
            @Override public Player getPlayerExact(String name) { return null; }
            @Override public Player getPlayer(UUID id) { return null; }
            @Override public Collection<? extends Player> getOnlinePlayers() { return List.of(); }
            // Reads the static fields at call time, so each start can point the same stub at a
            // different folder.
            @Override public File getUpdateFolderFile() { return folder.resolve(updateFolder).toFile(); }
            @Override public String getMinecraftVersion() { return "26.1.2"; }
        });
    }

    @AfterAll
    static void stop() {
        origin.stop(0);
    }

    /** The signed manifest offering a release of these bytes, refusing the given hashes. */
    private static void offer(long sequence, String version, byte[] jar, String java, String... refused) throws Exception {
        // Registering the jar under its hash makes the manifest's sha256 downloadable at
        // /core/<sha>.jar.
        String sha = sha256(jar);
        JARS.put(sha, jar);
        // The JSON is built by hand: no refused hashes give "refused":[] and one gives
        // "refused":["<hex>"]; size is the jar's byte length.
        String payload = "{\"schema\":\"epsilon.release/1\",\"sequence\":" + sequence + ",\"core\":{\"version\":\""
                + version + "\",\"sha256\":\"" + sha + "\",\"size\":" + jar.length + ",\"commit\":\"c\"},"
                + "\"requires\":{\"java\":\"" + java + "\",\"minecraft\":\"26.1\",\"packetevents\":\"0\"},\"poll\":600,"
                + "\"refused\":[" + String.join(",", List.of(refused).stream().map(h -> "\"" + h + "\"").toList()) + "]}";
        manifest = ManifestTest.seal(payload, RELEASE_KEY);
        // Setting 200 again lets a manifest offered after a 503 be served normally.
        status = 200;
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Starts an updater for plugins/Epsilon.jar holding {@code running}, and waits for a log line. */
    private Updater start(Path dir, byte[] running, String update, String awaited) throws Exception {
        folder = dir;
        updateFolder = update;
        Path jar = dir.resolve("plugins/Epsilon.jar");
        Files.createDirectories(jar.getParent());
        Files.write(jar, running);
        var plugin = new JavaPlugin() {};
        plugin.init(Bukkit.getServer(), new PluginDescriptionFile(new ByteArrayInputStream(
                "name: Epsilon\nmain: x\nversion: 1.1.0\n".getBytes(StandardCharsets.UTF_8))),
                dir.resolve("plugins/Epsilon").toFile(), jar.toFile());
        // Each call adds one more handler to the shared Epsilon logger and none is removed, so
        // after several starts one message can be recorded more than once; await only asks whether
        // a match exists.
        Logger.getLogger("Epsilon").addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        var updater = new Updater(plugin, jar, dir.resolve("plugins/Epsilon/runtime-cache"), true);
        updater.start();
        await(awaited);
        return updater;
    }

    private void await(String line) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about ten seconds; because log is never
        // cleared within a test, a line from an earlier start matches too.
        for (int i = 0; i < 200 && log.stream().noneMatch(l -> l.startsWith(line)); i++) Thread.sleep(50);
        assertTrue(log.stream().anyMatch(l -> l.startsWith(line)), "no \"" + line + "\" in " + log);
    }

    @Test
    void stagesANewerReleaseAndWithdrawsItWhenTheOriginRefusesIt(@TempDir Path dir) throws Exception {
        byte[] next = "release 1.2.0".getBytes(StandardCharsets.UTF_8);
        offer(1, "1.2.0", next, "21");
        var updater = start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update",
                "Release 1.2.0 is ready and takes over at the next restart.");
        Path staged = dir.resolve("plugins/update/Epsilon.jar");
        assertArrayEquals(next, Files.readAllBytes(staged));
        assertEquals("1.2.0", updater.status().staged().version());
        updater.stop();

        // After a restart the origin has withdrawn 1.2.0: the staged jar is taken back.
        offer(2, "1.2.0", next, "21", sha256(next));
        // The second manifest has sequence 2 and lists the staged jar's hash as refused; the
        // restart sees the same folder, so the staged jar is still there to remove.
        start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update",
                "Withdrew the staged release from").stop();
        assertFalse(Files.exists(staged));
    }

    @Test
    void stepsBackToTheLastGoodReleaseWhenThisOneFailsToStart(@TempDir Path dir) throws Exception {
        byte[] good = "release 1.0.0".getBytes(StandardCharsets.UTF_8);
        offer(1, "1.0.0", good, "21");
        // The ledger in the data folder records 1.0.0 with its hash and size before the updater
        // starts; offered 1.0.0 while running 1.1.0, the first start declines, as the awaited
        // prefix shows.
        new Ledger(0, new Manifest.Release("1.0.0", sha256(good), good.length, "c"), Set.of())
                .write(Files.createDirectories(dir.resolve("plugins/Epsilon")).resolve("update-ledger.json"));
        var updater = start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update", "Not updating:");
        // Reporting a startup failure leads to 1.0.0 being staged and the outcome being FAILED.
        updater.failed(new IllegalStateException("broken"));
        await("Release 1.0.0 is ready");
        assertEquals(Updater.Outcome.FAILED, updater.status().outcome());
        assertArrayEquals(good, Files.readAllBytes(dir.resolve("plugins/update/Epsilon.jar")));
        assertTrue(Files.readString(dir.resolve("plugins/Epsilon/update-ledger.json")).contains(updater.status().sha256()));
        updater.stop();
    }

    @Test
    void leavesWhatItDidNotStageAndWhatItMayNotRead(@TempDir Path dir) throws Exception {
        byte[] foreign = "someone else's jar".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(dir.resolve("plugins/update"));
        Files.write(dir.resolve("plugins/update/Epsilon.jar"), foreign);
        offer(1, "1.2.0", "release 1.2.0".getBytes(StandardCharsets.UTF_8), "21");
        var updater = start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update", "Leaving ");
        // A jar already in the update folder that the updater did not stage stays byte for byte,
        // and the skip reason explains why.
        assertTrue(updater.status().skipped().startsWith("a jar Epsilon did not stage is waiting in"));
        assertArrayEquals(foreign, Files.readAllBytes(dir.resolve("plugins/update/Epsilon.jar")));
        updater.stop();

        // The 503 is served with the last manifest as its body; only the status is awaited in the
        // log.
        status = 503;
        start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update",
                "The update server answered HTTP 503.").stop();
        // 65537 zero bytes, one byte over the 65536 limit that the awaited message names.
        manifest = new byte[64 * 1024 + 1];
        status = 200;
        start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins/update",
                "Ignored an update manifest: larger than 65536 bytes.").stop();
        offer(3, "1.2.0", "release 1.2.0".getBytes(StandardCharsets.UTF_8), "99");
        // With the update folder set to plugins itself, the awaited line says automatic updates
        // are off.
        start(dir, "release 1.1.0".getBytes(StandardCharsets.UTF_8), "plugins",
                "Automatic updates are off: settings.update-folder in bukkit.yml names the plugins folder.").stop();
    }
}
