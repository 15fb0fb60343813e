/* Stands in for PacketEvents (not its code): an advancement with its id. */
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Value;

/** An advancement's identifier, then the advancement. */
@Value
public class AdvancementHolder {
    ResourceLocation identifier;
    Advancement advancement;

    public static AdvancementHolder read(PacketWrapper<?> packet) {
        return new AdvancementHolder(packet.readIdentifier(), Advancement.read(packet));
    }

    public static void write(PacketWrapper<?> packet, AdvancementHolder holder) {
        packet.writeIdentifier(holder.identifier);
        Advancement.write(packet, holder.advancement);
    }
}
