/*
 * Decodes a declare-recipes packet into Inventory.Recipes, built from a map of identifiers to
 * item-type lists and a list of stonecutter input sets. Each stonecutter entry's slot display is
 * read only to advance past it. Lombok generates the fluent recipes() getter, which returns null
 * until read has run.
 */
package ac.epsilon.session;

import ac.epsilon.inventory.Inventory;

import com.github.retrooper.packetevents.protocol.component.PatchableComponentMap;
import com.github.retrooper.packetevents.protocol.component.StaticComponentMap;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.recipe.display.slot.SlotDisplayTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

/** PacketEvents's declare-recipes codec over Epsilon's recipe model. */
@Getter
@Accessors(fluent = true)
final class RecipePacket extends PacketWrapper<RecipePacket> {

    private Inventory.Recipes recipes;

    RecipePacket() {
        super(PacketType.Play.Server.DECLARE_RECIPES);
    }

    @Override
    public void read() {
        // The declared size only sizes the list up to a cap, so a huge count can't preallocate.
        Map<String, ArrayList<ItemType>> inputs = readMap(
                packet -> packet.readIdentifier().toString(),
                packet -> packet.readCollection(
                        size -> new ArrayList<ItemType>(Math.min(size, 65536)),
                        entry -> entry.readMappedEntity(ItemTypes.getRegistry())));
        // Each stonecutter entry is an input set followed by a display. The display must be
        // consumed so that the next entry starts at the right offset.
        List<MappedEntitySet<ItemType>> stonecutter = readList(packet -> {
            MappedEntitySet<ItemType> input = MappedEntitySet.read(packet, ItemTypes.getRegistry());
            consumeDisplay(packet);
            return input;
        });
        recipes = new Inventory.Recipes(inputs, stonecutter);
    }

    private static void consumeDisplay(PacketWrapper<?> packet) {
        var type = packet.readMappedEntity(SlotDisplayTypes.getRegistry());
        // Display types other than item stack decode through their own reader. Item stacks are
        // read inline, so an empty template can be rejected.
        if (type != SlotDisplayTypes.ITEM_STACK) {
            type.read(packet);
            return;
        }

        var item = packet.readMappedEntity(ItemTypes.getRegistry());
        int count = packet.readVarInt();
        // The component patch is read against an empty base map.
        var patch = PatchableComponentMap.read(packet, StaticComponentMap.EMPTY, false);
        var stack = ItemStack.builder().type(item).amount(count).components(patch).build();
        // An empty template throws IllegalStateException, which aborts the whole read.
        if (stack.isEmpty()) {
            throw new IllegalStateException("Can't read empty item stack template: " + stack);
        }
    }
}
