/* Stands in for PacketEvents (not its code): one recipe as the recipe book receives it. */
package com.github.retrooper.packetevents.protocol.recipe;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.recipe.display.RecipeDisplay;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Value;

/**
 * Display id (VarInt), display, group (VarInt 0 for none, else group + 1), category (VarInt), then the
 * optional crafting requirements (a list of item sets).
 */
@Value
public class RecipeDisplayEntry {
    RecipeDisplayId id;
    RecipeDisplay<?> display;
    Integer group;
    RecipeBookCategory category;
    List<MappedEntitySet<ItemType>> craftingRequirements;

    public static RecipeDisplayEntry read(PacketWrapper<?> packet) {
        RecipeDisplayId id = new RecipeDisplayId(packet.readVarInt());
        RecipeDisplay<?> display = RecipeDisplay.read(packet);
        int group = packet.readVarInt();
        return new RecipeDisplayEntry(id, display, group == 0 ? null : group - 1,
            packet.readMappedEntity(RecipeBookCategory.REGISTRY),
            packet.readOptional(p -> p.readList(q -> MappedEntitySet.read(q, ItemTypes.getRegistry()))));
    }

    public static void write(PacketWrapper<?> packet, RecipeDisplayEntry entry) {
        packet.writeVarInt(entry.id.getId());
        RecipeDisplay.write(packet, entry.display);
        packet.writeVarInt(entry.group == null ? 0 : entry.group + 1);
        packet.writeMappedEntity(entry.category);
        packet.writeOptional(entry.craftingRequirements, (p, list) -> p.writeList(list, MappedEntitySet::write));
    }
}
