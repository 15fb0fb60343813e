/* Stands in for PacketEvents (not its code): a connection's channel went inactive. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

/** A connection's channel went inactive. */
public final class UserDisconnectEvent {

    private final User user;

    public UserDisconnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
