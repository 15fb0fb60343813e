/* Stands in for the Paper server (not Paper's code): the server itself, its main thread and its console. */
package standin.server;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Loads the plugins in {@code plugins/}, accepts players on the loopback port {@code server.port}
 * (default 25565), then ticks 20 times a second on its main thread: the tick start event, queued
 * console commands and player packets, scheduled tasks, the game's tick, the tick end event.
 * {@code stop} disables the plugins, sends the players away and ends the process.
 */
public final class StandInServer implements Server {

    static final Logger LOG = Logger.getLogger("Server");

    private final String version;
    private final Path folder;
    private final Plugins plugins = new Plugins();
    private final Scheduler scheduler = new Scheduler();
    private final Console console = new Console();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /** The joined players, by id; the game adds and removes them. */
    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final Game game = new Game(this);
    private volatile boolean running = true;

    StandInServer(Path folder, String version) {
        this.folder = folder;
        this.version = version;
    }

    void start() throws IOException {
        Bukkit.setServer(this);
        LOG.info("Starting the stand-in server for Minecraft " + version);
        plugins.load(this, folder.resolve("plugins"), getUpdateFolderFile().toPath());
        plugins.enableAll();
        game.listen(Integer.getInteger("server.port", 25565));
        LOG.info("Done; type \"help\" for the console commands");
    }

    /** Queues a console line to run on the main thread. */
    void console(String line) {
        later(() -> dispatch(console, line.stripLeading()));
    }

    /** Queues work for the main thread's next tick. */
    void later(Runnable work) {
        tasks.add(work);
    }

    /**
     * Runs one command line for a sender: {@code stop}, {@code tab <partial line>} (prints the
     * completions, the last word being the one completed), a game command, or a plugin command.
     */
    void dispatch(CommandSender sender, String line) {
        if (!complete(line)) line = line.strip();
        if (line.isEmpty()) return;
        if (line.equals("stop") && sender == console) {
            running = false;
            return;
        }
        if (line.equals("help") && sender == console) {
            System.out.println("stop | tab <partial command> | players | perm <player> [-]<permission>"
                    + " | gamemode <player> <mode> | <plugin command> [args...]");
            return;
        }
        boolean complete = complete(line);
        if (complete) line = line.substring(4).stripLeading();
        String[] words = line.split(" ", -1);
        if (complete && words.length == 1) {
            System.out.println(plugins.commands(words[0].toLowerCase()));
            return;
        }
        if (!complete && game.command(sender, words)) return;
        var command = plugins.command(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (complete) {
                List<String> completions = command.tabComplete(sender, words[0], args);
                System.out.println(String.join(" ", completions));
            } else {
                command.execute(sender, words[0], args);
            }
        } catch (RuntimeException failure) {
            LOG.log(Level.SEVERE, "Unhandled exception executing " + line, failure);
        }
    }

    private static boolean complete(String line) {
        return line.startsWith("tab ");
    }

    /** The main thread: 20 ticks a second until stop, then the plugins are disabled. */
    void run() {
        long next = System.nanoTime();
        while (running) {
            plugins.callEvent(new ServerTickStartEvent());
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException failure) {
                    LOG.log(Level.SEVERE, "a main thread task threw", failure);
                }
            }
            scheduler.tick();
            game.tick();
            plugins.callEvent(new ServerTickEndEvent());
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException interrupted) {
                    running = false;
                }
            } else {
                next = System.nanoTime();
            }
        }
        LOG.info("Stopping the server");
        plugins.disableAll();
        game.close();
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now; Paper returns a live unmodifiable view.
        return List.copyOf(players.values());
    }

    /** The folder bukkit.yml's settings.update-folder names, {@code plugins/update} by default. */
    @Override
    public File getUpdateFolderFile() {
        try {
            String name = FileConfiguration.load(folder.resolve("bukkit.yml")).getString("settings.update-folder", "update");
            return folder.resolve("plugins").resolve(name).toFile();
        } catch (IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
    }

    @Override
    public String getMinecraftVersion() {
        return version;
    }

    /** Reads console lines on a daemon thread; the end of input stops the server. */
    void readConsole() {
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) console(line);
            } catch (IOException ignored) {
            }
            console("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
    }
}
