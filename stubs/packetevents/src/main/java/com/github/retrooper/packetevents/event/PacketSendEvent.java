/* Stands in for PacketEvents (not its code): a clientbound frame about to be written. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;

/**
 * A clientbound frame on its way out. The buffer's reader index is at the body, after the packet id;
 * cancelling drops the frame; tasks added to {@link #getTasksAfterSend()} run once it has been passed on.
 */
public final class PacketSendEvent {

    private final User user;
    private final PacketTypeCommon packetType;
    private final ConnectionState connectionState;
    private final ServerVersion serverVersion;
    private final Object byteBuf;
    private final List<Runnable> tasksAfterSend = new ArrayList<>();
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;

    public PacketSendEvent(User user, PacketTypeCommon packetType, ConnectionState connectionState,
                           ServerVersion serverVersion, Object byteBuf, PacketWrapper<?> lastUsedWrapper) {
        this.user = user;
        this.packetType = packetType;
        this.connectionState = connectionState;
        this.serverVersion = serverVersion;
        this.byteBuf = byteBuf;
        this.lastUsedWrapper = lastUsedWrapper;
    }

    public User getUser() {
        return user;
    }

    /** The frame's type in the encoder's phase, or null for an id this stand-in does not know. */
    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public ServerVersion getServerVersion() {
        return serverVersion;
    }

    /** The frame's netty buffer, positioned after the packet id. */
    public Object getByteBuf() {
        return byteBuf;
    }

    /** The wrapper this frame was encoded from, or the last one decoded from this event; may be null. */
    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    public List<Runnable> getTasksAfterSend() {
        return tasksAfterSend;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
