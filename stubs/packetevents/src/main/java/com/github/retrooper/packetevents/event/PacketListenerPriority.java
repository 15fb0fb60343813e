/* Stands in for PacketEvents (not its code): listener priorities, called in this order. */
package com.github.retrooper.packetevents.event;

/** Listener priorities; listeners are called from LOWEST to MONITOR. */
public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
