/* Stands in for Minecraft (not its code): how long items burn in a furnace. */
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Burn ticks per item. */
public final class FuelValues {
    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) {
        this.values = Map.copyOf(values);
    }

    /** The burn times of the fuels among the built-in items (coal 1600 ticks, a stick 100, ...). */
    public static FuelValues vanillaBurnTimes(HolderLookup.Provider registries, FeatureFlagSet features) {
        // Unlike Minecraft, this stub ignores the feature flags and lists only these named items,
        // so tagged fuels such as logs, planks and wool burn for 0 ticks here.
        Map<Item, Integer> values = new HashMap<>();
        var items = registries.lookupOrThrow(Registries.ITEM);
        Map.of("coal", 1600, "charcoal", 1600, "coal_block", 16000, "stick", 100, "bowl", 100, "ladder", 300,
                "lava_bucket", 20000, "dried_kelp_block", 4001, "bamboo", 50, "scaffolding", 50).forEach((name, ticks) ->
                items.get(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)))
                        .ifPresent(holder -> values.put(holder.value(), ticks)));
        for (String name : new String[] {"wooden_axe", "wooden_hoe", "wooden_pickaxe", "wooden_shovel", "wooden_sword",
                "wooden_spear", "bow", "crossbow", "fishing_rod", "barrel", "chest", "trapped_chest", "crafting_table",
                "bookshelf", "lectern", "composter", "note_block", "jukebox", "cartography_table", "fletching_table",
                "smithing_table", "loom", "daylight_detector", "chiseled_bookshelf"}) {
            items.get(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)))
                    .ifPresent(holder -> values.put(holder.value(), name.startsWith("wooden_") ? 200 : 300));
        }
        return new FuelValues(values);
    }

    public int burnDuration(ItemStack stack) {
        return values.getOrDefault(stack.getItem(), 0);
    }
}
