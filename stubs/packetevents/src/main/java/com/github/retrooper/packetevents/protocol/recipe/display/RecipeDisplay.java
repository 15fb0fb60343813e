/* Stands in for PacketEvents (not its code): how the recipe book shows a recipe. */
package com.github.retrooper.packetevents.protocol.recipe.display;

import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

/**
 * A recipe display: a VarInt kind (crafting_shapeless, crafting_shaped, furnace, stonecutter, smithing),
 * then that kind's fields.
 */
public abstract class RecipeDisplay<T extends RecipeDisplay<?>> {

    private static final List<String> KINDS = List.of("crafting_shapeless", "crafting_shaped", "furnace", "stonecutter", "smithing");

    /** This display's kind id. */
    protected abstract int kind();

    protected abstract void writeFields(PacketWrapper<?> packet);

    public static RecipeDisplay<?> read(PacketWrapper<?> packet) {
        int kind = packet.readVarInt();
        return switch (kind) {
            case 0 -> new ShapelessCraftingRecipeDisplay(packet.readList(SlotDisplay::read), SlotDisplay.read(packet),
                SlotDisplay.read(packet));
            case 1 -> new ShapedCraftingRecipeDisplay(packet.readVarInt(), packet.readVarInt(), packet.readList(SlotDisplay::read),
                SlotDisplay.read(packet), SlotDisplay.read(packet));
            case 2 -> new FurnaceRecipeDisplay(SlotDisplay.read(packet), SlotDisplay.read(packet), SlotDisplay.read(packet),
                SlotDisplay.read(packet), packet.readVarInt(), packet.readFloat());
            case 3, 4 -> {
                // Stonecutter: input, result, station; smithing: template, base, addition, result, station.
                int count = kind == 3 ? 3 : 5;
                SlotDisplay[] slots = new SlotDisplay[count];
                for (int i = 0; i < count; i++) slots[i] = SlotDisplay.read(packet);
                yield new SlotsRecipeDisplay(kind, List.of(slots));
            }
            default -> throw new IllegalArgumentException("recipe display kind " + kind + " (of " + KINDS + ")");
        };
    }

    public static void write(PacketWrapper<?> packet, RecipeDisplay<?> display) {
        packet.writeVarInt(display.kind());
        display.writeFields(packet);
    }
}
