/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
