/*
 * Implements /epsilon exempt, which shows or sets a player's exemption. On the main thread, run
 * validates the arguments and resolves the online player to its PacketEvents user and open
 * channel. It then hands the work to that channel's event loop. There, apply reads the session,
 * optionally changes the exemption and builds a reply, which is scheduled back onto the main
 * thread to be sent. suggest completes online player names first, then on or off.
 */
package ac.epsilon.command;

import ac.epsilon.session.Session;
import ac.epsilon.session.Sessions;
import ac.epsilon.text.Chat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.netty.channel.ChannelHelper;
import com.github.retrooper.packetevents.protocol.player.User;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * {@code /epsilon exempt} exempts a player from enforcement until they
 * disconnect. Checks keep running meanwhile.
 *
 * <p>The exemption is read and changed on the player's event loop; the reply
 * is sent back on the main thread.
 */
public final class Exempt implements Subcommand {

    private final Plugin plugin;
    private final Sessions sessions;

    public Exempt(Plugin plugin, Sessions sessions) {
        this.plugin = plugin;
        this.sessions = sessions;
    }

    @Override
    public String name() {
        return "exempt";
    }

    @Override
    public String permission() {
        return "epsilon.exempt";
    }

    @Override
    public String description() {
        return "Exempt a player from enforcement";
    }

    @Override
    public List<Usage> usage() {
        return List.of(
                new Usage("<player>", "Show whether they are exempt"),
                new Usage("<player> on", "Exempt them until they disconnect"),
                new Usage("<player> off", "Remove the exemption"));
    }

    @Override
    public List<String> notes() {
        return List.of(
                "Checks and alerts keep running while exempt.",
                "Bedrock players recognized as joining through Geyser are never simulated.");
    }

    @Override
    public boolean run(CommandSender sender, String[] args) {
        // Returning false makes the dispatcher print usage. That happens with no name, more than
        // two words, a blank or help word in the name position, or a second word other than on or
        // off (case-insensitive); "/epsilon exempt Steve maybe" is declined.
        if (args.length == 0 || args.length > 2 || args[0].isBlank() || Subcommand.isHelp(args[0])
                || (args.length == 2 && !args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            return false;
        }
        // An unknown player, a missing user or a closed channel is reported as not connected
        // without scheduling anything on the event loop.
        var player = plugin.getServer().getPlayerExact(args[0]);
        var user = player == null ? null : PacketEvents.getAPI().getPlayerManager().getUser(player);
        var channel = user == null ? null : user.getChannel();
        if (channel == null || !ChannelHelper.isOpen(channel)) {
            sender.sendMessage(Chat.say(args[0] + " is not connected."));
            return true;
        }
        // The name is read on the main thread, so the reply uses the player's own capitalization
        // rather than what was typed.
        var name = player.getName();
        ChannelHelper.runInEventLoop(channel, () -> {
            var reply = apply(user, name, args);
            // The reply goes through the Bukkit scheduler, so sendMessage runs on the main thread
            // rather than on the event loop.
            plugin.getServer().getScheduler().runTask(plugin, () -> sender.sendMessage(reply));
        });
        return true;
    }

    private Component apply(User user, String name, String[] args) {
        var session = sessions.get(user);
        // The channel is checked again on the event loop, because it may have closed after run
        // checked it; with no session, the reply separates a Geyser Bedrock player from a plain
        // missing session.
        if (session == null || !ChannelHelper.isOpen(user.getChannel())) {
            return sessions.throughGeyser(user)
                    ? Chat.say(name + " plays Bedrock through Geyser.",
                            "Epsilon does not simulate that client.")
                    : Chat.say(name + " has no active session.");
        }
        // "on" sets the exemption and "off" clears it; a bare name leaves it unchanged and only
        // reports.
        if (args.length == 2) sessions.exempt(user, args[1].equalsIgnoreCase("on"));
        if (sessions.exempted(user)) {
            return Chat.say(name + " is exempt until they disconnect.", "Checks still run.");
        }
        // When the player is not exempt, the reply says whether recording has paused enforcement
        // for them.
        return sessions.observed(user)
                ? Chat.say(name + " is not exempt.", "Recording pauses enforcement.")
                : Chat.say(name + " is not exempt.", "Enforcement is active.");
    }

    @Override
    public List<String> suggest(CommandSender sender, String[] args) {
        // The first word completes to online names that start with the typed prefix, ignoring
        // case, sorted case-insensitively.
        if (args.length == 1) {
            var prefix = args[0].toLowerCase(Locale.ROOT);
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList();
        }
        if (args.length == 2) {
            var prefix = args[1].toLowerCase(Locale.ROOT);
            // The second word completes to on or off by prefix; an empty prefix offers both.
            return List.of("on", "off").stream().filter(mode -> mode.startsWith(prefix)).toList();
        }
        return List.of();
    }
}
