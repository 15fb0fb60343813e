/* Stands in for PacketEvents (not its code): a furnace recipe's display. */
package com.github.retrooper.packetevents.protocol.recipe.display;

import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** Ingredient, fuel, result, crafting station, cooking time (VarInt) and experience (float). */
@Getter
@EqualsAndHashCode(callSuper = false)
public class FurnaceRecipeDisplay extends RecipeDisplay<FurnaceRecipeDisplay> {
    private final SlotDisplay ingredient;
    private final SlotDisplay fuel;
    private final SlotDisplay result;
    private final SlotDisplay craftingStation;
    private final int duration;
    private final float experience;

    public FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay fuel, SlotDisplay result, SlotDisplay craftingStation,
                                int duration, float experience) {
        this.ingredient = ingredient;
        this.fuel = fuel;
        this.result = result;
        this.craftingStation = craftingStation;
        this.duration = duration;
        this.experience = experience;
    }

    @Override
    protected int kind() {
        // The kind id is a fixed number here, whereas PacketEvents takes the display type from its
        // recipe display type registry.
        return 2;
    }

    @Override
    protected void writeFields(PacketWrapper<?> packet) {
        SlotDisplay.write(packet, ingredient);
        SlotDisplay.write(packet, fuel);
        SlotDisplay.write(packet, result);
        SlotDisplay.write(packet, craftingStation);
        packet.writeVarInt(duration);
        packet.writeFloat(experience);
    }
}
