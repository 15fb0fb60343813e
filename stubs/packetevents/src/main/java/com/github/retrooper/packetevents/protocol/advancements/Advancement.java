/* Stands in for PacketEvents (not its code): an advancement. */
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Value;

/** Optional parent, optional display, requirements (lists of criteria names), sends telemetry. */
@Value
public class Advancement {
    ResourceLocation parent;
    AdvancementDisplay display;
    List<List<String>> requirements;
    boolean sendsTelemetryData;

    public static Advancement read(PacketWrapper<?> packet) {
        return new Advancement(packet.readOptional(PacketWrapper::readIdentifier), packet.readOptional(AdvancementDisplay::read),
            packet.readList(p -> p.readList(PacketWrapper::readString)), packet.readBoolean());
    }

    public static void write(PacketWrapper<?> packet, Advancement advancement) {
        packet.writeOptional(advancement.parent, PacketWrapper::writeIdentifier);
        packet.writeOptional(advancement.display, AdvancementDisplay::write);
        packet.writeList(advancement.requirements, (p, names) -> p.writeList(names, PacketWrapper::writeString));
        packet.writeBoolean(advancement.sendsTelemetryData);
    }
}
