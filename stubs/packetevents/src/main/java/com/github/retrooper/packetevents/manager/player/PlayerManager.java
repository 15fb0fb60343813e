/* Stands in for PacketEvents (not its code): the users of the open connections. */
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/** The users of the open connections. */
public final class PlayerManager {

    private final Set<User> users = ConcurrentHashMap.newKeySet();

    /** The user whose profile id is the player's id, or null. */
    public User getUser(Object player) {
        var id = ((Player) player).getUniqueId();
        for (User user : users) if (id.equals(user.getUUID())) return user;
        return null;
    }

    public Collection<User> getUsers() {
        return users;
    }
}
