/* Stands in for Minecraft (not its code): the identity of a packet kind. */
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** Direction and name of a packet kind. */
public record PacketType<T extends Packet<?>>(String flow, Identifier id) {
    @Override
    public String toString() {
        return flow + "/" + id;
    }
}
