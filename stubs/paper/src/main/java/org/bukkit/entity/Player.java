/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

/** A connected player. Equal only to itself. */
public interface Player extends Entity, CommandSender {

    UUID getUniqueId();

    void closeInventory();
}
