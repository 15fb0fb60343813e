/*
 * Drives a Commands instance that has two Echo subcommands registered, through a Sender that
 * records each message it receives as a plain-text line, and checks help, permission answers and
 * tab completion. Each test builds fresh Senders, calls onCommand or onTabComplete with a null
 * command object, and compares the exact lines or completions. Any change to Commands' wording or
 * symbols therefore breaks these assertions.
 */
package ac.epsilon.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class CommandsTest {

    /** A sender holding some permissions, keeping what it is told as plain lines. */
    record Sender(Set<String> permissions, List<String> lines) implements CommandSender {
        /**
         * The varargs become an immutable permission set, and the line list starts empty and
         * mutable so that sendMessage can append to it.
         */
        Sender(String... permissions) {
            this(Set.of(permissions), new ArrayList<>());
        }

        @Override
        public String getName() {
            return "tester";
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            // Serializing to plain text drops all styling, so the assertions compare only the
            // visible words.
            lines.add(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    /** A subcommand taking one argument, and declining anything else. */
    record Echo(String name, String permission) implements Subcommand {
        @Override
        public String description() {
            return "Says it back.";
        }

        @Override
        public List<Usage> usage() {
            return List.of(new Usage("<word>", "the word"));
        }

        @Override
        public List<String> notes() {
            return List.of("Only one word.");
        }

        @Override
        public boolean run(CommandSender sender, String[] args) {
            // The declined-input test relies on this false: calling echo with no argument makes
            // Commands show echo's usage instead.
            if (args.length != 1) return false;
            sender.sendMessage(Component.text(args[0]));
            return true;
        }
    }

    private final Commands commands = new Commands("1.0.0");

    CommandsTest() {
        // The empty permission string is how echo is registered for everyone: a sender holding no
        // permissions still sees it in help and can run it.
        commands.register(new Echo("echo", ""));
        commands.register(new Echo("secret", "epsilon.secret"));
    }

    private List<String> run(Sender sender, String... args) {
        // Each test passes a new Sender, so the returned lines hold only what this one call
        // produced.
        commands.onCommand(sender, null, "epsilon", args);
        return sender.lines();
    }

    @Test
    void helpListsOnlyWhatTheSenderMayUse() {
        // No arguments and "help" give the same listing, a header and then one line per subcommand
        // the sender may use. Only the sender holding epsilon.secret sees secret.
        assertEquals(List.of("ε Epsilon ∙ 1.0.0", "  echo ∙ Says it back."), run(new Sender()));
        assertEquals(List.of("ε Epsilon ∙ 1.0.0", "  echo ∙ Says it back.", "  secret ∙ Says it back."),
                run(new Sender("epsilon.secret"), "help"));
        // "?" works as help, and "ECHO" finds echo regardless of case. The listing shows the
        // description, then each usage with its explanation, then each note.
        assertEquals(List.of("ε /epsilon echo ∙ Says it back.", "  <word> ∙ the word", "  Only one word."),
                run(new Sender(), "?", "ECHO"));
    }

    @Test
    void answersUnknownForbiddenAndDeclinedInput() {
        assertEquals(List.of("ε There is no /epsilon nosuch. See /epsilon help."), run(new Sender(), "nosuch"));
        // The permission answer comes instead of running the subcommand, so the argument x is
        // never echoed back.
        assertEquals(List.of("ε That needs the epsilon.secret permission."), run(new Sender(), "secret", "x"));
        assertEquals(List.of("hi"), run(new Sender(), "echo", "hi"));
        assertEquals(List.of("ε /epsilon echo ∙ Says it back.", "  <word> ∙ the word", "  Only one word."),
                run(new Sender(), "echo"));
    }

    @Test
    void completesPermittedNames() {
        // An empty first argument completes to help and then the permitted names. After help,
        // names are completed by prefix. After a forbidden subcommand, nothing is offered.
        assertEquals(List.of("help", "echo"), commands.onTabComplete(new Sender(), null, "epsilon", new String[] {""}));
        assertEquals(List.of("secret"),
                commands.onTabComplete(new Sender("epsilon.secret"), null, "epsilon", new String[] {"help", "s"}));
        assertEquals(List.of(), commands.onTabComplete(new Sender(), null, "epsilon", new String[] {"secret", ""}));
    }
}
