/* Stands in for PacketEvents (not its code): a shapeless crafting recipe's display. */
package com.github.retrooper.packetevents.protocol.recipe.display;

import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** Ingredients (a list), result and crafting station. */
@Getter
@EqualsAndHashCode(callSuper = false)
public class ShapelessCraftingRecipeDisplay extends RecipeDisplay<ShapelessCraftingRecipeDisplay> {
    private final List<SlotDisplay> ingredients;
    private final SlotDisplay result;
    private final SlotDisplay craftingStation;

    public ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result,
            SlotDisplay craftingStation) {
        this.ingredients = ingredients;
        this.result = result;
        this.craftingStation = craftingStation;
    }

    @Override
    protected int kind() {
        // A fixed kind id here; PacketEvents takes the display type from its recipe display type
        // registry.
        return 0;
    }

    @Override
    protected void writeFields(PacketWrapper<?> packet) {
        packet.writeList(ingredients, SlotDisplay::write);
        SlotDisplay.write(packet, result);
        SlotDisplay.write(packet, craftingStation);
    }
}
