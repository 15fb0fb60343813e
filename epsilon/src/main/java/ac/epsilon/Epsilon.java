package ac.epsilon;

import ac.epsilon.alert.Staff;
import ac.epsilon.command.Alerts;
import ac.epsilon.command.Commands;
import ac.epsilon.command.Exempt;
import ac.epsilon.command.Version;
import ac.epsilon.distribution.Store;
import ac.epsilon.distribution.Updater;
import ac.epsilon.session.ClientRuntimes;
import ac.epsilon.session.Sessions;
import ac.epsilon.session.Wire;

import com.github.retrooper.packetevents.PacketEvents;

import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Epsilon plugin lifecycle. The updater and the version command start first;
 * if the anticheat then fails to start, it is torn down and the plugin keeps
 * running without enforcing.
 */
public final class Epsilon extends JavaPlugin {

    private Updater updater;
    private Wire wire;
    private Sessions sessions;

    @Override
    public void onEnable() {
        // Writes config.yml only when it is absent, so the getConfig reads below see the bundled
        // defaults on a first start.
        saveDefaultConfig();
        var runtimeCache = getDataFolder().toPath()
                .resolve(getConfig().getString("runtime-cache", "runtime-cache"));

        // The updater and the version command come before the try block so that /epsilon version
        // still answers when the anticheat fails to start.
        updater = new Updater(this, getFile().toPath(), runtimeCache,
                getConfig().getBoolean("auto-update", true));
        updater.start();

        var commands = new Commands(getPluginMeta().getVersion());
        commands.register(new Version(this, updater));
        // Throws when plugin.yml does not declare the command, because without it no subcommand
        // can be reached.
        var root = Objects.requireNonNull(getCommand("epsilon"), "plugin.yml missing epsilon");
        root.setExecutor(commands);
        root.setTabCompleter(commands);

        try {
            // Each step below sets up what later steps need; any throw lands in a catch that tears
            // down exactly the stages already reached.
            ClientRuntimes.initialize(runtimeCache, getLogger()::info);
            sessions = new Sessions();
            var staff = new Staff(this);
            wire = new Wire(sessions, staff, this);
            PacketEvents.getAPI().getEventManager().registerListeners(wire.packetListeners());
            getServer().getPluginManager().registerEvents(wire, this);
            commands.register(new Exempt(this, sessions));
            commands.register(new Alerts(staff, Staff.Mode.OFF));
            commands.register(new Alerts(staff, Staff.Mode.VERBOSE));
            installDev(commands, sessions);
            // This is reported only after every listener and command is in place, so the version
            // command never says enforcing for a partial start.
            updater.enforcing(sessions);
            getLogger().info("Epsilon");
        } catch (Store.Unavailable | VirtualMachineError environment) {
            // The environment cannot host the anticheat: stand down without enforcing.
            stopAnticheat();
            getLogger().severe("Epsilon is not enforcing: " + environment.getMessage());
            updater.unavailable(environment);
        } catch (RuntimeException | Error failure) {
            stopAnticheat();
            getLogger().log(Level.SEVERE, "Epsilon failed to start and is not enforcing", failure);
            updater.failed(failure);
        }
    }

    @Override
    public void onDisable() {
        // The finally block makes sure the anticheat is torn down even when stopping the updater
        // throws.
        try {
            if (updater != null) updater.stop();
        } finally {
            stopAnticheat();
        }
    }

    /** Stands down from a partial or finished start, whatever stage is reached. */
    private void stopAnticheat() {
        // The nested finally blocks release sessions and client runtimes even if an earlier
        // stage's teardown throws.
        try {
            if (wire != null) {
                // Bukkit events are unregistered before the teardown, so no event can reach a wire
                // that is being dismantled.
                HandlerList.unregisterAll(wire);
                wire.teardown();
                PacketEvents.getAPI().getEventManager().unregisterListeners(wire.packetListeners());
                // Cleared so that a second call, such as onDisable after a failed start, skips
                // this stage.
                wire = null;
            }
        } finally {
            try {
                if (sessions != null) { sessions.close(); sessions = null; }
            } finally {
                ClientRuntimes.close();
            }
        }
    }

    /**
     * Installs development tooling when it is present. It is looked up by name,
     * so production code has no compile-time path to it.
     */
    private void installDev(Commands commands, Sessions sessions) {
        try {
            // install must be a public static method, since it is invoked with a null target.
            Class.forName("ac.epsilon.Dev")
                    .getMethod("install", JavaPlugin.class, Commands.class, Sessions.class)
                    .invoke(null, this, commands, sessions);
        } catch (ClassNotFoundException ignored) {
            // No development tooling in this build.
        } catch (ReflectiveOperationException failure) {
            // Present but unusable.
            throw new IllegalStateException(failure);
        }
    }
}
