/*
 * Dispatches /epsilon to its subcommands. Registered subcommands are kept twice: in registration
 * order for help and completion, and in a lowercase map of names and aliases for routing. A
 * command resolves its subcommand through usable, which reports unknown names and missing
 * permissions, then runs it with the remaining arguments; a declined run prints that subcommand's
 * usage. Help either lists every subcommand the sender may use, with hover details and
 * click-to-fill, or shows one subcommand's usage. Tab completion offers only permitted canonical
 * names and hands argument completion to the subcommand.
 */
package ac.epsilon.command;

import ac.epsilon.text.Chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /epsilon} and its subcommands: one {@link Subcommand} per class,
 * registered together, the grammar and help derived from them. Players
 * without a subcommand's permission never see its name in help or completion,
 * and are told which permission it needs when they name it.
 */
public final class Commands implements CommandExecutor, TabCompleter {

    public static final String ROOT = "/epsilon";

    private final String version;
    /**
     * Keyed by the name as given, in registration order, with canonical names only, so help lists
     * each subcommand once and never lists aliases.
     */
    private final Map<String, Subcommand> commands = new LinkedHashMap<>();
    /**
     * Lowercased names and aliases; a later registration under the same key replaces the earlier
     * one.
     */
    private final Map<String, Subcommand> lookup = new HashMap<>();

    public Commands(String version) {
        this.version = version;
    }

    public void register(Subcommand command) {
        commands.put(command.name(), command);
        lookup.put(command.name().toLowerCase(Locale.ROOT), command);
        for (var alias : command.aliases()) lookup.put(alias.toLowerCase(Locale.ROOT), command);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments or a help word, help is shown; in "/epsilon help exempt", "exempt" is
        // passed on so that only its usage appears.
        if (args.length == 0 || Subcommand.isHelp(args[0])) {
            help(sender, args.length >= 2 ? args[1] : null);
            return true;
        }
        var sub = usable(sender, args[0]);
        if (sub == null) return true; // message already sent
        // The subcommand receives the arguments without its own name, so [exempt, Steve, on]
        // becomes [Steve, on].
        if (!sub.run(sender, Arrays.copyOfRange(args, 1, args.length))) usage(sender, sub);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first word completes to "help" plus canonical names; aliases route commands but are
        // never suggested.
        if (args.length == 1) return names(sender, args[0], true);
        if (Subcommand.isHelp(args[0])) {
            // help names the subcommand to show, nothing beyond it
            return args.length == 2 ? names(sender, args[1], false) : List.of();
        }
        var sub = lookup.get(args[0].toLowerCase(Locale.ROOT));
        // An unknown subcommand, or one the sender may not use, gets no argument suggestions.
        if (sub == null || !canUse(sender, sub)) return List.of();
        return sub.suggest(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /** Resolves a usable subcommand, or says why not. */
    private Subcommand usable(CommandSender sender, String name) {
        var sub = lookup.get(name.toLowerCase(Locale.ROOT));
        if (sub == null) {
            sender.sendMessage(Chat.say(
                    "There is no " + ROOT + " " + name + ".",
                    "See " + ROOT + " help.").clickEvent(ClickEvent.runCommand("/epsilon help")));
            return null;
        }
        if (!canUse(sender, sub)) {
            sender.sendMessage(Chat.say("That needs the " + sub.permission() + " permission."));
            return null;
        }
        return sub;
    }

    private void help(CommandSender sender, String name) {
        // A second help word, as in "help help", falls through to the full list.
        if (name != null && !Subcommand.isHelp(name)) {
            var sub = usable(sender, name);
            if (sub != null) usage(sender, sub);
            return;
        }
        sender.sendMessage(Chat.masthead(version));
        for (var sub : commands.values()) {
            if (!canUse(sender, sub)) continue;
            var hover = new ArrayList<>(forms(sub));
            hover.add(Chat.muted("Click to fill in " + ROOT + " " + sub.name()));
            sender.sendMessage(Chat.row(sub.name(), sub.description())
                    .hoverEvent(Component.join(JoinConfiguration.newlines(), hover))
                    .clickEvent(ClickEvent.suggestCommand(typed(sub))));
        }
    }

    private void usage(CommandSender sender, Subcommand sub) {
        sender.sendMessage(Chat.heading(ROOT + " " + sub.name(), sub.description())
                .clickEvent(ClickEvent.suggestCommand(typed(sub))));
        for (var form : forms(sub))
            sender.sendMessage(Chat.row(form).clickEvent(ClickEvent.suggestCommand(typed(sub))));
        for (var note : sub.notes()) sender.sendMessage(Chat.row(Chat.muted(note)));
    }

    private static List<Component> forms(Subcommand sub) {
        var forms = new ArrayList<Component>();
        for (var form : sub.usage())
            forms.add(Component.textOfChildren(Chat.text(form.arguments()), Chat.dot(), Chat.muted(form.description())));
        return forms;
    }

    /** Suggest-on-click text: the subcommand ready for its argument, or complete when it takes none. */
    private static String typed(Subcommand sub) {
        var command = ROOT + " " + sub.name();
        // For example, exempt declares usage forms and yields "/epsilon exempt " with a trailing
        // space, while version declares none and yields "/epsilon version".
        return sub.usage().isEmpty() ? command : command + " ";
    }

    private List<String> names(CommandSender sender, String prefix, boolean includeHelp) {
        var needle = prefix.toLowerCase(Locale.ROOT);
        var names = new ArrayList<String>();
        if (includeHelp && "help".startsWith(needle)) names.add("help");
        for (var sub : commands.values()) {
            // Names are tested as registered against the lowercased prefix; a typed "Ex" becomes
            // "ex" and matches exempt.
            if (canUse(sender, sub) && sub.name().startsWith(needle)) names.add(sub.name());
        }
        return names;
    }

    private static boolean canUse(CommandSender sender, Subcommand command) {
        var permission = command.permission();
        // An empty permission means anyone may use it, which is Subcommand's default.
        return permission.isEmpty() || sender.hasPermission(permission);
    }
}
