/* Stands in for PacketEvents (not its code): a connection was opened; fired before its first frame is read. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;

/** A connection was opened; fired before its first frame is read. */
public final class UserConnectEvent {

    private final User user;

    public UserConnectEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
