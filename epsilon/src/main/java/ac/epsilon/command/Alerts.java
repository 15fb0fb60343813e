/*
 * Implements both alert subcommands in one class. The mode passed in picks the name, the alias,
 * the description and the mode the toggle targets. The reply describes the mode the staff member
 * ends up in.
 */
package ac.epsilon.command;

import ac.epsilon.alert.Staff;
import ac.epsilon.text.Chat;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The alert toggles: {@code /epsilon alerts} (throttled) and
 * {@code /epsilon verbose} (unthrottled, everything), both toggles back to
 * the default. One class serves both, chosen by its mode.
 */
public final class Alerts implements Subcommand {

    private final Staff staff;
    private final Staff.Mode mode;

    public Alerts(Staff staff, Staff.Mode mode) {
        this.staff = staff;
        this.mode = mode;
    }

    @Override
    public String name() {
        // Any mode other than VERBOSE makes this the alerts command, including the OFF instance
        // that the plugin registers.
        return mode == Staff.Mode.VERBOSE ? "verbose" : "alerts";
    }

    @Override
    public List<String> aliases() {
        return mode == Staff.Mode.VERBOSE ? List.of() : List.of("alert");
    }

    @Override
    public String permission() {
        return Staff.PERMISSION;
    }

    @Override
    public String description() {
        return mode == Staff.Mode.VERBOSE
                ? "Toggle every flag, unthrottled"
                : "Toggle flag alerts";
    }

    @Override
    public boolean run(CommandSender sender, String[] args) {
        // Modes are stored per player UUID, so a console sender gets a reply and nothing changes.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Chat.say("Only players receive alerts."));
            return true;
        }
        // The toggle returns the resulting mode. For example, with the OFF instance a player
        // already in OFF toggles back to ON and sees the ON reply, while a player in ON or VERBOSE
        // ends up in OFF.
        switch (staff.toggle(player, mode)) {
            case ON -> sender.sendMessage(Chat.say("Alerts on.", "Each check shows at most once a second."));
            case VERBOSE -> sender.sendMessage(Chat.say("Verbose alerts on.", "Every flag, unthrottled."));
            case OFF -> sender.sendMessage(Chat.say("Alerts off."));
        }
        return true;
    }
}
