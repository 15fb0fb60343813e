/* Stands in for PacketEvents (not its code): what a recipe slot shows. */
package com.github.retrooper.packetevents.protocol.recipe.display.slot;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Value;

/**
 * A slot display: its kind and, as the kind has them, an item stack (item: count 1), a tag, nested
 * displays (smithing trim: base and material; with remainder: input and remainder; composite) and the
 * smithing trim pattern holder as its wire bytes.
 */
@Value
public class SlotDisplay {
    SlotDisplayType<SlotDisplay> type;
    ItemStack stack;
    ResourceLocation tag;
    List<SlotDisplay> contents;
    byte[] pattern;

    /** A display: its type id, then its data. */
    public static SlotDisplay read(PacketWrapper<?> packet) {
        SlotDisplayType<?> type = packet.readMappedEntity(SlotDisplayTypes.getRegistry());
        if (type == null) throw new IllegalArgumentException("unknown slot display type");
        return (SlotDisplay) type.read(packet);
    }

    public static void write(PacketWrapper<?> packet, SlotDisplay display) {
        packet.writeMappedEntity(display.type);
        ((SlotDisplayTypes.Type) display.type).write(packet, display);
    }
}
