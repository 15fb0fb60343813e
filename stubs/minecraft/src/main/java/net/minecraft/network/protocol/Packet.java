/* Stands in for Minecraft (not its code): a protocol packet. */
package net.minecraft.network.protocol;

/** A packet for a kind of listener. */
public interface Packet<T> {
    /**
     * Minecraft's Packet also declares handle and more; this stub declares only type.
     */
    PacketType<? extends Packet<T>> type();
}
