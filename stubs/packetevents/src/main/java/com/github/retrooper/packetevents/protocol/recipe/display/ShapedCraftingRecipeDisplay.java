/* Stands in for PacketEvents (not its code): a shaped crafting recipe's display. */
package com.github.retrooper.packetevents.protocol.recipe.display;

import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** Width and height (VarInts), ingredients (a list), result and crafting station. */
@Getter
@EqualsAndHashCode(callSuper = false)
public class ShapedCraftingRecipeDisplay extends RecipeDisplay<ShapedCraftingRecipeDisplay> {
    private final int width;
    private final int height;
    private final List<SlotDisplay> ingredients;
    private final SlotDisplay result;
    private final SlotDisplay craftingStation;

    public ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result,
                                       SlotDisplay craftingStation) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
        this.craftingStation = craftingStation;
    }

    @Override
    protected int kind() {
        // The kind id is a fixed number here, whereas PacketEvents takes the display type from its
        // recipe display type registry.
        return 1;
    }

    @Override
    protected void writeFields(PacketWrapper<?> packet) {
        packet.writeVarInt(width);
        packet.writeVarInt(height);
        packet.writeList(ingredients, SlotDisplay::write);
        SlotDisplay.write(packet, result);
        SlotDisplay.write(packet, craftingStation);
    }
}
