/* Stands in for PacketEvents (not its code): a stonecutter or smithing recipe's display. */
package com.github.retrooper.packetevents.protocol.recipe.display;

import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/** A display that is only slot displays: stonecutter (kind 3) or smithing (kind 4). */
@Getter
@EqualsAndHashCode(callSuper = false)
public class SlotsRecipeDisplay extends RecipeDisplay<SlotsRecipeDisplay> {
    /**
     * PacketEvents has separate stonecutter and smithing display classes instead.
     */
    private final int kind;
    private final List<SlotDisplay> slots;

    public SlotsRecipeDisplay(int kind, List<SlotDisplay> slots) {
        this.kind = kind;
        this.slots = slots;
    }

    @Override
    protected int kind() {
        return kind;
    }

    @Override
    protected void writeFields(PacketWrapper<?> packet) {
        slots.forEach(slot -> SlotDisplay.write(packet, slot));
    }
}
