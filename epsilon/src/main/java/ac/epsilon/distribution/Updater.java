/*
 * Keeps a staged copy of the newest planned Epsilon release in the server's update folder and
 * tells players with the alerts permission why enforcement is off. The constructor captures the
 * server's requirements. start() then does setup on the single update thread: it hashes the
 * running jar, puts it in the store and reads the ledger, then begins a self-rescheduling poll.
 * Each poll fetches the signed manifest, retries the client runtime, and reconciles. Reconciling
 * asks the ledger for a plan, suspends or resumes sessions, and stages or removes a jar.
 * Non-volatile fields change only in tasks on that thread, while the volatile ones are also read
 * by the server thread through status() and onJoin(). start() should run before enforcing() or
 * failed(), so that the queue runs setup first and sets running and the ledger.
 */
package ac.epsilon.distribution;

import ac.epsilon.session.ClientRuntimes;
import ac.epsilon.session.Sessions;
import ac.epsilon.text.Chat;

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
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * Runs the self-update maintenance and the joining players' explanations. Lifecycle and dispatch only; the
 * decisions live in {@link Ledger#plan(Manifest, Manifest.Release, Requirements)}.
 *
 * <p>Checking runs on the {@code Epsilon updates} thread, never the server's. A poll that loses the network
 * is logged and tried again later.
 *
 * <p>A release is staged as {@code <update folder>/<jar file name>.part} and renamed over the target. A
 * release Epsilon staged itself is replaced when a newer one is planned; one it never staged is left alone
 * and named. The staged file is fetched through {@link Store}.
 */
public final class Updater implements Listener {
  /**
   * Poll delays in seconds: at least five minutes, at most a day, and an hour while no manifest
   * has been accepted yet.
   */
  private static final long MIN_POLL = 300, MAX_POLL = 86_400, UNREACHED_POLL = 3_600;
  /**
   * A manifest body may be up to 64 KiB; check() reads one extra byte so it can tell that a body
   * is too large.
   */
  private static final int MANIFEST_LIMIT = 64 * 1024;

  /**
   * STARTING lasts until enforcing(), failed() or unavailable() is called; onJoin alerts only for
   * REFUSED, FAILED and UNAVAILABLE.
   */
  public enum Outcome { STARTING, ENFORCING, REFUSED, FAILED, UNAVAILABLE }

  /**
   * An immutable snapshot for reporting; off is null while automatic updating works, and sha256 is
   * null until setup has hashed the running jar.
   */
  public record Status(Identity identity, String off, Outcome outcome, String reason, String sha256,
      Manifest.Release staged, String skipped, Instant checked) {
  }

  private final Plugin plugin;
  private final Identity identity;
  private final boolean automatic;
  private final Path jar, updateFolder, ledgerFile;
  private final Store store;
  private final Requirements server;
  /**
   * A daemon thread, so a pending poll cannot keep the JVM alive.
   */
  private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread named = new Thread(task, "Epsilon updates");
    named.setDaemon(true);
    return named;
  });

  private Ledger ledger = Ledger.EMPTY;
  private Manifest manifest;
  private String etag;
  private HttpClient http;
  private boolean runtimeReady;
  private String leftAlone;
  /**
   * Set during setup on the update thread; it stays null if setup fails.
   */
  private volatile Manifest.Release running;
  private volatile Sessions sessions;
  private volatile Outcome outcome = Outcome.STARTING;
  /**
   * off holds why automatic updating is disabled, reason explains the current outcome, and skipped
   * holds the plan's last reason for not updating.
   */
  private volatile String reason, skipped, off;
  private volatile Manifest.Release staged;
  private volatile Instant checked;

  public Updater(Plugin plugin, Path jar, Path runtimeCache, boolean automatic) {
    this.plugin = plugin;
    identity = Identity.read();
    // Automatic checking also needs an identity; without one, submit() drops every task.
    this.automatic = automatic && identity != null;
    if (!automatic) off = "auto-update: false";
    this.jar = jar;
    updateFolder = Bukkit.getUpdateFolderFile().toPath();
    ledgerFile = plugin.getDataFolder().toPath().resolve("update-ledger.json");
    store = new Store(runtimeCache, "Epsilon/" + plugin.getPluginMeta().getVersion());
    Plugin packetEvents = Bukkit.getPluginManager().getPlugin("packetevents");
    // The Java feature number, the Minecraft version and the packetevents version, or "0" when
    // that plugin is absent, form what the plan compares releases against.
    server = new Requirements(String.valueOf(Runtime.version().feature()), Bukkit.getMinecraftVersion(),
        packetEvents == null ? "0" : packetEvents.getPluginMeta().getVersion());
  }

  /** Registers the join listener and, when automatic updates are on, starts checking. */
  public void start() {
    Bukkit.getPluginManager().registerEvents(this, plugin);
    if (!automatic) return;
    // Any setup failure shuts the executor down, so later submit() calls become no-ops and no poll
    // is ever scheduled.
    thread.execute(() -> {
      try {
        Files.createDirectories(updateFolder);
        // Staging only works when the update folder is separate from the plugins folder.
        if (Files.isSameFile(updateFolder, jar.getParent())) {
          off = "settings.update-folder in bukkit.yml names the plugins folder";
          plugin.getLogger().warning("Automatic updates are off: " + off + ".");
          thread.shutdown();
          return;
        }
        ledger = Ledger.read(ledgerFile);
        running = new Manifest.Release(identity.version(), sha256(jar), Files.size(jar), identity.commit());
        // Keeping the running jar in the store lets ours() recognize it as Epsilon's own.
        try (var bytes = Files.newInputStream(jar)) {
          store.put(bytes);
        }
      } catch (IOException | Store.Unavailable failure) {
        off = failure.getMessage();
        plugin.getLogger().log(Level.WARNING, "automatic updates are unavailable: " + off, failure);
        thread.shutdown();
        return;
      }
      // The first check runs at once; every later one is scheduled by poll() itself.
      poll();
    });
  }

  public void stop() {
    // This interrupts any running check; the isShutdown() guards elsewhere then suppress warnings
    // and rescheduling.
    thread.shutdownNow();
  }

  /** Records that enforcement started on this boot. */
  public void enforcing(Sessions sessions) {
    // Stored before the task is queued so that reconcile() on the update thread can suspend these
    // sessions.
    this.sessions = sessions;
    outcome = Outcome.ENFORCING;
    submit(() -> {
      ledger = ledger.started(running);
      save();
      reconcile();
    });
  }

  /** The Minecraft client runtime could not be fetched. */
  public void unavailable(Throwable cause) {
    outcome = Outcome.UNAVAILABLE;
    reason = "the Minecraft client runtime could not be fetched: " + cause.getMessage();
    submit(this::retryRuntime);
  }

  /** This release failed to start. */
  public void failed(Throwable cause) {
    outcome = Outcome.FAILED;
    reason = "this release failed to start: " + cause;
    submit(() -> {
      // Marking the running hash as failed in the ledger lets the next plan choose a different
      // release.
      ledger = ledger.failed(running.sha256());
      save();
      reconcile();
    });
  }

  public Status status() {
    // Each volatile field is read once, but together they do not form a consistent snapshot.
    Manifest.Release release = running;
    return new Status(identity, off, outcome, reason, release == null ? null : release.sha256(), staged,
        skipped, checked);
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Outcome now = outcome;
    if (now == Outcome.ENFORCING || now == Outcome.STARTING) return;
    if (!event.getPlayer().hasPermission("epsilon.alerts")) return;
    event.getPlayer().sendMessage(Chat.fail("Epsilon is not enforcing.", reason));
  }

  private void submit(Runnable task) {
    // Tasks are silently dropped when automatic updating is off or the executor has been shut
    // down.
    if (automatic && !thread.isShutdown()) thread.execute(task);
  }

  private void poll() {
    // If check() throws, this default of one hour is used; if a later step throws, the delay
    // check() returned still applies.
    long next = UNREACHED_POLL;
    try {
      next = check();
      retryRuntime();
      reconcile();
    } catch (RuntimeException failure) {
      if (!thread.isShutdown()) {
        plugin.getLogger().log(Level.WARNING, "update check failed", failure);
      }
      return;
    } finally {
      // Jitter the delay by up to 10% either way so servers do not poll in step.
      long wait = Math.round(next * ThreadLocalRandom.current().nextDouble(0.9, 1.1));
      // For example, a next of 3600 waits somewhere between 3240 and 3960 seconds. The finally
      // block runs even after the catch returns, so failures do not stop polling.
      if (!thread.isShutdown()) thread.schedule(this::poll, wait, TimeUnit.SECONDS);
    }
  }

  private long check() {
    // A conditional GET: the stored ETag allows a 304, and the user agent reports the current
    // outcome in lower case, such as enforcing.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(identity.origin() + "/manifest"))
        .header("User-Agent", "Epsilon/" + identity.version() + " (" + outcome.name().toLowerCase(Locale.ROOT) + ")")
        .timeout(Duration.ofSeconds(30));
    if (etag != null) request.header("If-None-Match", etag);
    try {
      HttpResponse<InputStream> response = http().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
      byte[] body;
      try (InputStream in = response.body()) {
        // Reading MANIFEST_LIMIT + 1 bytes bounds memory; a body of exactly 65536 bytes passes and
        // 65537 is refused.
        body = in.readNBytes(MANIFEST_LIMIT + 1);
      }
      if (response.statusCode() == 200) {
        if (body.length > MANIFEST_LIMIT) throw new Manifest.Refused("larger than " + MANIFEST_LIMIT + " bytes");
        Manifest fresh = Manifest.open(body, identity.keys());
        // The ledger keeps the highest accepted sequence, so an older signed manifest cannot roll
        // the plan back; an equal sequence is accepted. The ETag is kept only from an accepted
        // manifest.
        if (fresh.sequence() < ledger.sequence()) {
          plugin.getLogger().warning("Ignored an update manifest older than one already accepted.");
        } else {
          manifest = fresh;
          etag = response.headers().firstValue("ETag").orElse(null);
          ledger = ledger.accepted(fresh.sequence());
          save();
        }
      } else if (response.statusCode() != 304) {
        plugin.getLogger().warning("The update server answered HTTP " + response.statusCode() + ".");
      }
      // Updated for any HTTP answer, but not when the manifest is refused or the server is
      // unreachable.
      checked = Instant.now();
    } catch (Manifest.Refused refused) {
      plugin.getLogger().warning("Ignored an update manifest: " + refused.getMessage() + ".");
    } catch (IOException unreachable) {
      plugin.getLogger().fine("update server unreachable: " + unreachable.getMessage());
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
    // The last accepted manifest sets the delay even after a failed check; for example, 60 becomes
    // 300 and 200000 becomes 86400.
    return manifest == null ? UNREACHED_POLL : Math.clamp(manifest.pollSeconds(), MIN_POLL, MAX_POLL);
  }

  private void retryRuntime() {
    // After success the outcome stays UNAVAILABLE, so joining players are told to restart rather
    // than that fetching failed.
    if (outcome != Outcome.UNAVAILABLE || runtimeReady) return;
    try {
      ClientRuntimes.fetch(store, plugin.getLogger()::info);
      runtimeReady = true;
      reason = "the Minecraft client runtime is ready; restart the server to enforce";
      plugin.getLogger().info("The Minecraft client runtime is ready. Restart the server to enforce.");
    } catch (Store.Unavailable stillUnavailable) {
      plugin.getLogger().fine("client runtime still unavailable: " + stillUnavailable.getMessage());
    }
  }

  private void reconcile() {
    Ledger.Plan plan = ledger.plan(manifest, running, server);
    // A withdrawn running release stops punishing but keeps checking until the server restarts.
    if (!plan.enforcing() && outcome == Outcome.ENFORCING) {
      outcome = Outcome.REFUSED;
      reason = "release " + running.version()
          + " was withdrawn; its replacement takes over at the next restart";
      plugin.getLogger().severe("Release " + running.version()
          + " was withdrawn. Epsilon keeps checking but stops punishing until the server restarts.");
    }
    Sessions current = sessions;
    // When the plan is not enforcing, the sessions are suspended, and they resume once a later
    // plan enforces again.
    if (current != null) current.suspend(!plan.enforcing());
    // Warns only when the skip reason changes, not on every poll.
    if (plan.skipped() != null && !Objects.equals(skipped, plan.skipped())) {
      plugin.getLogger().warning("Not updating: " + plan.skipped() + ".");
    }
    skipped = plan.skipped();
    try {
      // With nothing to stage, any jar Epsilon staged earlier is withdrawn.
      if (plan.stage() == null) unstage();
      else stage(plan.stage());
    } catch (IOException | Store.Unavailable failure) {
      if (!thread.isShutdown()) plugin.getLogger().warning("Could not stage a release: " + failure.getMessage());
    }
  }

  private void stage(Manifest.Release release) throws IOException {
    Path target = updateFolder.resolve(jar.getFileName());
    if (Files.isRegularFile(target)) {
      String present = sha256(target);
      if (present.equals(release.sha256())) {
        staged = release;
        return;
      }
      if (!ours(target, present)) {
        staged = null;
        // This replaces the plan's skip reason set just before, so status() reports the foreign
        // jar.
        skipped = "a jar Epsilon did not stage is waiting in " + target;
        return;
      }
      // A release Epsilon staged earlier is replaced below.
    }
    // The store downloads the release, or reuses a cached copy, checked against the manifest's
    // SHA-256 and size.
    Path entry = store.fetch(new Store.Artifact(
        URI.create(identity.origin() + "/core/" + release.sha256() + ".jar"),
        Store.Digest.SHA256, release.sha256(), release.size()));
    Path part = updateFolder.resolve(jar.getFileName() + ".part");
    // Copying, rather than moving, keeps the store entry so that ours() recognizes this jar on
    // later polls.
    Files.copy(entry, part, StandardCopyOption.REPLACE_EXISTING);
    // The rename means the target never holds a partly written jar; if the move fails, reconcile()
    // logs it as an IOException.
    Files.move(part, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    staged = release;
    plugin.getLogger().info("Release " + release.version() + " is ready and takes over at the next restart.");
  }

  private void unstage() throws IOException {
    Path target = updateFolder.resolve(jar.getFileName());
    staged = null;
    if (!Files.isRegularFile(target)) return;
    // Only a jar whose hash is in the store is deleted; any other jar is logged once and kept.
    if (!ours(target, sha256(target))) return;
    Files.delete(target);
    plugin.getLogger().info("Withdrew the staged release from " + target + ".");
  }

  private boolean ours(Path target, String sha256) {
    // Being in the store is the proof that Epsilon staged the file, or that it is the running jar
    // seeded by start().
    if (store.contains(Store.Digest.SHA256, sha256)) return true;
    // leftAlone remembers the last hash warned about, so one foreign jar produces one warning, not
    // one per poll.
    if (!sha256.equals(leftAlone)) {
      plugin.getLogger().warning("Leaving " + target + " alone: Epsilon did not stage it.");
      leftAlone = sha256;
    }
    return false;
  }

  private void save() {
    try {
      Files.createDirectories(ledgerFile.getParent());
      ledger.write(ledgerFile);
    } catch (IOException failure) {
      plugin.getLogger().log(Level.WARNING, "could not save the update ledger", failure);
    }
  }

  private HttpClient http() {
    if (http == null) {
      // Built on first use and reused for every check; NORMAL follows redirects except from HTTPS
      // to HTTP.
      http = HttpClient.newBuilder()
          .followRedirects(HttpClient.Redirect.NORMAL)
          .connectTimeout(Duration.ofSeconds(15))
          .build();
    }
    return http;
  }

  private static String sha256(Path file) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this cannot happen.
      throw new AssertionError(impossible);
    }
    try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
      in.transferTo(OutputStream.nullOutputStream());
    }
    // Lowercase hex, 64 characters, the same form store.contains() and the manifest hashes are
    // compared against.
    return HexFormat.of().formatHex(digest.digest());
  }
}
