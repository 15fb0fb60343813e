/* Stands in for PacketEvents (not its code): the listener base class plugins extend. */
package com.github.retrooper.packetevents.event;

/** A packet listener to extend, overriding the handlers of interest. */
public abstract class PacketListenerAbstract extends PacketListenerCommon {

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        super(priority);
    }
}
