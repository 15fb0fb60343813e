/* Stands in for PacketEvents (not its code): a data pack both ends may know. */
package com.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A known data pack: namespace, id and version strings, equal by value. */
public record KnownPack(String namespace, String id, String version) {

    public static KnownPack read(PacketWrapper<?> packet) {
        return new KnownPack(packet.readString(), packet.readString(), packet.readString());
    }

    public static void write(PacketWrapper<?> packet, KnownPack pack) {
        packet.writeString(pack.namespace);
        packet.writeString(pack.id);
        packet.writeString(pack.version);
    }
}
