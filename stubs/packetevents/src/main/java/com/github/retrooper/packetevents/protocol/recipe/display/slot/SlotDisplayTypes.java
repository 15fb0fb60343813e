/* Stands in for PacketEvents (not its code): the slot display kinds in vanilla's registry order. */
package com.github.retrooper.packetevents.protocol.recipe.display.slot;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

/**
 * The slot display kinds: empty, any_fuel, item (item id), item_stack (item id, count, component patch),
 * tag (identifier), smithing_trim (base, material, pattern holder), with_remainder (input, remainder) and
 * composite (a list of displays).
 */
public final class SlotDisplayTypes {

    private static final SimpleRegistry<SlotDisplayType<?>> REGISTRY = SimpleRegistry.of("slot_display", SimpleRegistry.words(
        "empty any_fuel item item_stack tag smithing_trim with_remainder composite"), Type::new);

    /**
     * Only item_stack has a constant here, while PacketEvents defines one for each slot display
     * kind.
     */
    public static final SlotDisplayType<?> ITEM_STACK = REGISTRY.getByName("item_stack");

    private SlotDisplayTypes() {
    }

    public static IRegistry<SlotDisplayType<?>> getRegistry() {
        return REGISTRY;
    }

    static final class Type extends MappedEntry implements SlotDisplayType<SlotDisplay> {
        Type(ResourceLocation name, int id) {
            super(name, id);
        }

        @Override
        public SlotDisplay read(PacketWrapper<?> packet) {
            return switch (getName().getKey()) {
                // The item kind yields a whole stack of the read item type, whereas PacketEvents'
                // item display holds just the item type.
                case "item" -> display(ItemStack.builder().type(packet.readMappedEntity(ItemTypes.getRegistry())).build(), null, null,
                    null);
                case "item_stack" -> display(ItemStack.readTemplate(packet), null, null, null);
                case "tag" -> display(null, packet.readIdentifier(), null, null);
                // The trim pattern stays as raw wire bytes that skipPattern only steps over,
                // whereas PacketEvents decodes it into a trim pattern.
                case "smithing_trim" -> display(null, null, List.of(SlotDisplay.read(packet), SlotDisplay.read(packet)),
                    packet.readRaw(Type::skipPattern));
                case "with_remainder" -> display(null, null, List.of(SlotDisplay.read(packet), SlotDisplay.read(packet)), null);
                case "composite" -> display(null, null, packet.readList(SlotDisplay::read), null);
                default -> display(null, null, null, null);
            };
        }

        void write(PacketWrapper<?> packet, SlotDisplay display) {
            switch (getName().getKey()) {
                case "item" -> packet.writeMappedEntity(display.getStack().getType());
                case "item_stack" -> ItemStack.writeTemplate(packet, display.getStack());
                case "tag" -> packet.writeIdentifier(display.getTag());
                case "smithing_trim" -> {
                    display.getContents().forEach(content -> SlotDisplay.write(packet, content));
                    packet.writeBytes(display.getPattern());
                }
                case "with_remainder" -> display.getContents().forEach(content -> SlotDisplay.write(packet, content));
                case "composite" -> packet.writeList(display.getContents(), SlotDisplay::write);
                default -> {
                }
            }
        }

        private SlotDisplay display(ItemStack stack, ResourceLocation tag, List<SlotDisplay> contents, byte[] pattern) {
            return new SlotDisplay(this, stack, tag, contents, pattern);
        }

        /** A trim pattern holder: VarInt id + 1, or 0 then an inline pattern (asset id, description, decal). */
        private static void skipPattern(PacketWrapper<?> packet) {
            if (packet.readVarInt() == 0) {
                packet.readIdentifier();
                packet.readNBT();
                packet.readBoolean();
            }
        }
    }
}
