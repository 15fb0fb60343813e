package ac.epsilon.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A subcommand under {@code /epsilon}. Each implementation is one class, and
 * {@link Commands} registers instances together; help and tab completion are
 * derived from the same declarations the dispatcher routes on.
 */
public interface Subcommand {

    /** One accepted form of the arguments following the subcommand. */
    record Usage(String arguments, String description) {}

    String name();

    /**
     * Aliases are accepted for dispatch only; help and completion never show them.
     */
    default List<String> aliases() {
        return List.of();
    }

    /** The permission needed to use it; empty for everyone. */
    default String permission() {
        // An empty string, not null, means no permission is needed, as Commands.canUse tests.
        return "";
    }

    /** What {@code /epsilon help} shows for it. */
    String description();

    /** Every form {@link #run} accepts, empty for a bare subcommand. */
    default List<Usage> usage() {
        return List.of();
    }

    /** Clarifications shown with its usage. */
    default List<String> notes() {
        return List.of();
    }

    /**
     * Runs the input, or declines it. Declining is {@code false}; the
     * dispatcher then answers with {@link #usage()}.
     */
    boolean run(CommandSender sender, String[] args);

    /** Completions after the subcommand name. */
    default List<String> suggest(CommandSender sender, String[] args) {
        // The args here exclude the subcommand name itself.
        return List.of();
    }

    /** Whether {@code arg} asks for help. */
    static boolean isHelp(String arg) {
        // "help" and "h" match in any case; "?" has no case.
        return arg.equalsIgnoreCase("help") || arg.equalsIgnoreCase("h") || arg.equals("?");
    }
}
