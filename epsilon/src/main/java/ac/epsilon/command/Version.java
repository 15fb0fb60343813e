/*
 * Renders /epsilon version from a single updater status snapshot, so every line describes the same
 * moment. It shows the masthead, the build, and whether the anticheat is enforcing or why not. For
 * release builds only, it also shows the update state and when updates were last checked.
 */
package ac.epsilon.command;

import ac.epsilon.distribution.Updater;
import ac.epsilon.text.Chat;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * {@code /epsilon version}: the running release and what happened to its
 * updates, rendered from one updater snapshot.
 */
public final class Version implements Subcommand {

    private final Plugin plugin;
    private final Updater updater;

    public Version(Plugin plugin, Updater updater) {
        this.plugin = plugin;
        this.updater = updater;
    }

    @Override
    public String name() {
        return "version";
    }

    @Override
    public List<String> aliases() {
        return List.of("ver");
    }

    @Override
    public String description() {
        return "Show the running build and its updates";
    }

    @Override
    public boolean run(CommandSender sender, String[] args) {
        var status = updater.status();
        sender.sendMessage(Chat.masthead(plugin.getPluginMeta().getVersion()));

        // A null identity marks a development build; the early return below skips all update lines
        // for it.
        if (status.identity() == null) {
            sender.sendMessage(Chat.row("build", "development, never updates itself"));
        } else {
            // The hash suffix is left out when the snapshot has none.
            var sha256 = status.sha256() == null ? "" : ", " + abbreviate(status.sha256());
            sender.sendMessage(Chat.row("build",
                    "release " + status.identity().version()
                            + " from " + abbreviate(status.identity().commit()) + sha256));
        }

        switch (status.outcome()) {
            case ENFORCING -> sender.sendMessage(Chat.row("enforcing", "yes"));
            case STARTING -> sender.sendMessage(Chat.row("enforcing", "not yet, starting"));
            // Every outcome other than enforcing or starting shows "no" followed by the snapshot's
            // reason.
            default -> sender.sendMessage(Chat
                    .row(Chat.text("enforcing"), Chat.dot(), Chat.flag("no"), Chat.muted(", " + status.reason())));
        }

        // Development builds stop here, after the build and enforcing lines.
        if (status.identity() == null) return true;

        // Update states are tried in priority order: off, a staged release, a skipped release,
        // then current or not yet checked. Off returns early, so no checked time is shown with it.
        if (status.off() != null) {
            sender.sendMessage(Chat.row("updates", "off, " + status.off()));
            return true;
        } else if (status.staged() != null) {
            sender.sendMessage(Chat.row("updates",
                    "release " + status.staged().version() + " takes over at the next restart"));
        } else if (status.skipped() != null) {
            sender.sendMessage(Chat
                    .row(Chat.text("updates"), Chat.dot(), Chat.flag("not updating"), Chat.muted(", " + status.skipped())));
        } else {
            sender.sendMessage(Chat
                    .row("updates", status.checked() == null ? "not checked yet" : "current"));
        }

        if (status.checked() != null) {
            sender.sendMessage(Chat.row("checked", ago(status.checked())));
        }
        return true;
    }

    private static String abbreviate(String hash) {
        // A hash longer than 12 characters is cut to its first 12; a shorter one is shown whole.
        return hash.length() > 12 ? hash.substring(0, 12) : hash;
    }

    private static String ago(Instant then) {
        // Counts whole minutes, truncated. For example, 59 seconds shows "just now", 119 minutes
        // shows "119 minutes ago", and 150 minutes shows "2 hours ago" by integer division.
        long minutes = Duration.between(then, Instant.now()).toMinutes();
        if (minutes < 1) return "just now";
        if (minutes < 120) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        return minutes / 60 + " hours ago";
    }
}
