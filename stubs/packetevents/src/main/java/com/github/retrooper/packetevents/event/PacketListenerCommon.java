/* Stands in for PacketEvents (not its code): a registered packet listener. */
package com.github.retrooper.packetevents.event;

/** A packet listener with its priority; the handlers do nothing unless overridden. */
public abstract class PacketListenerCommon {

    private final PacketListenerPriority priority;

    protected PacketListenerCommon(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    public void onPacketSend(PacketSendEvent event) {
    }

    public void onUserConnect(UserConnectEvent event) {
    }

    public void onUserDisconnect(UserDisconnectEvent event) {
    }
}
