package ac.epsilon.alert;

import ac.epsilon.check.Flag;
import ac.epsilon.session.Session;
import ac.epsilon.text.Chat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * In-game alerts for players with {@value #PERMISSION}.
 *
 * <p>Each player chooses how much they see with {@code /epsilon alerts} and
 * {@code /epsilon verbose}, both toggles which return to the default ({@code
 * ON}) when chosen again. {@code ON} shows the first flag of each check and
 * then at most one a second. {@code VERBOSE} shows every flag, unthrottled.
 *
 * <p>Every counter is keyed to its {@link Session} in a {@link WeakHashMap},
 * so a departed player's totals can be collected once nothing else references
 * the session. The throttle reads the flag's own timestamp.
 */
public final class Staff {

    /** Held to receive alerts. */
    public static final String PERMISSION = "epsilon.alerts";

    /** How much of its player's flags this staff member sees. */
    public enum Mode { OFF, ON, VERBOSE }

    /**
     * One second, the most often ON mode repeats a flag of the same check for the same player.
     */
    private static final long WINDOW_NANOS = 1_000_000_000L;

    private final Plugin plugin;
    /**
     * Only non-default modes are stored; a missing entry means ON.
     */
    private final Map<UUID, Mode> modes = new HashMap<>();
    /**
     * A WeakHashMap is not thread-safe, so it is only touched from show, which runs on the main
     * thread.
     */
    private final Map<Session, Map<String, Tally>> tallies = new WeakHashMap<>();

    public Staff(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Delivers an alert to staff on the main thread. */
    public void flagged(Session session, Flag flag) {
        if (!plugin.isEnabled()) return; // a disabled plugin cannot schedule tasks
        Bukkit.getScheduler().runTask(plugin, () -> show(session, flag));
    }

    /** Switches to {@code mode}, or back to ON if {@code mode} is already active. */
    public Mode toggle(Player player, Mode mode) {
        UUID id = player.getUniqueId();
        // Asking again for the current mode toggles back to ON: alerts while ON gives OFF, and
        // alerts again gives ON.
        mode = mode(player) == mode ? Mode.ON : mode;
        if (mode == Mode.ON) modes.remove(id);
        else modes.put(id, mode);
        return mode;
    }

    public Mode mode(Player player) {
        return modes.getOrDefault(player.getUniqueId(), Mode.ON);
    }

    private void show(Session session, Flag flag) {
        var tally = tallies.computeIfAbsent(session, key -> new HashMap<>())
                .computeIfAbsent(flag.check(), name -> new Tally());
        // The count rises on every flag, including throttled ones, so the number shown is the
        // session total.
        tally.total++;
        // The window is measured from the last shown flag, not the last flag. With flags at 0, 0.6
        // and 1.2 seconds, only 0 and 1.2 are shown in ON mode.
        boolean due = tally.total == 1 || flag.timeNanos() - tally.shownNanos >= WINDOW_NANOS;
        if (due) tally.shownNanos = flag.timeNanos();
        var line = line(session.header().name(), flag, tally.total);
        for (var player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission(PERMISSION)) continue;
            var mode = mode(player);
            if (mode == Mode.VERBOSE || (mode == Mode.ON && due)) player.sendMessage(line);
        }
    }

    /**
     * The player's name, the check and its count on one line, the reason in
     * the hover, and a click that teleports.
     */
    private static Component line(String name, Flag flag, int total) {
        Component detail = Component.join(JoinConfiguration.newlines(),
                Component.textOfChildren(Chat.flag(flag.check()), Chat.dot(),
                        Chat.muted(total + (total == 1 ? " flag" : " flags") + " this session")),
                Chat.text(flag.why()),
                Chat.muted("Click to teleport to " + name));
        return Chat.line(Chat.text(name), Chat.dot(), Chat.flag(flag.check()), Chat.muted(" ×" + total))
                .hoverEvent(detail)
                .clickEvent(ClickEvent.runCommand("/tp " + name));
    }

    /**
     * Counters for one check within one session.
     */
    private static final class Tally {
        private int total;
        private long shownNanos;
    }
}
