/* Stands in for PacketEvents (not its code): how an advancement is shown. */
package com.github.retrooper.packetevents.protocol.advancements;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Value;
import net.kyori.adventure.text.Component;

/**
 * Title, description, icon stack, frame (VarInt), flags (int: 0x01 background, 0x02 toast, 0x04 hidden),
 * the background texture when flagged, then x and y (floats).
 */
@Value
public class AdvancementDisplay {
    Component title;
    Component description;
    ItemStack icon;
    int frameType;
    int flags;
    ResourceLocation background;
    float x;
    float y;

    public static AdvancementDisplay read(PacketWrapper<?> packet) {
        Component title = packet.readComponent();
        Component description = packet.readComponent();
        ItemStack icon = packet.readItemStack();
        int frame = packet.readVarInt();
        int flags = packet.readInt();
        ResourceLocation background = (flags & 1) != 0 ? packet.readIdentifier() : null;
        return new AdvancementDisplay(title, description, icon, frame, flags, background, packet.readFloat(), packet.readFloat());
    }

    public static void write(PacketWrapper<?> packet, AdvancementDisplay display) {
        packet.writeComponent(display.title);
        packet.writeComponent(display.description);
        packet.writeItemStack(display.icon);
        packet.writeVarInt(display.frameType);
        packet.writeInt(display.flags);
        if ((display.flags & 1) != 0) packet.writeIdentifier(display.background);
        packet.writeFloat(display.x);
        packet.writeFloat(display.y);
    }
}
