/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. Messages arrive through {@link Audience#sendMessage}. */
public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
