/* Stands in for PacketEvents (not its code): enchantments, built from synced registry data. */
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.component.EnchantEffectComponentTypes;
import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.StaticComponentMap;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntityRefSet;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enchantments exist only as a server synchronises them (enchantment definitions are data); the fallback
 * registry is empty.
 */
public final class EnchantmentTypes {

    /**
     * This registry is always empty, unlike PacketEvents, whose EnchantmentTypes declares the
     * vanilla enchantments as constants in a built-in registry; in this stub, enchantments exist
     * only as entries built by of().
     */
    private static final IRegistry<EnchantmentType> EMPTY = new SimpleRegistry<>(ResourceLocation.minecraft("enchantment"), List.of());

    private EnchantmentTypes() {
    }

    public static IRegistry<EnchantmentType> getRegistry() {
        return EMPTY;
    }

    /**
     * An enchantment from a registry element's NBT: supported_items, max_level, anvil_cost, exclusive_set
     * and the keys of effects.
     */
    public static EnchantmentType of(ResourceLocation name, int id, Object data) {
        Map<?, ?> map = data instanceof Map<?, ?> compound ? compound : Map.of();
        MappedEntityRefSet<ItemType> items = MappedEntityRefSet.fromNbt(map.get("supported_items"));
        var definition = new EnchantmentDefinition(items.resolve(ClientVersion.V_26_1, null, ItemTypes.getRegistry()),
            map.get("max_level") instanceof Number level ? level.intValue() : 1,
            map.get("anvil_cost") instanceof Number cost ? cost.intValue() : 0);
        Map<ComponentType<?>, Object> effects = new HashMap<>();
        if (map.get("effects") instanceof Map<?, ?> effectMap) {
            effectMap.forEach((key, value) -> effects.put(EnchantEffectComponentTypes.getByName((String) key), value));
        }
        return new Entry(name, id, definition, MappedEntityRefSet.fromNbt(map.get("exclusive_set")),
            new StaticComponentMap(effects));
    }

    private static final class Entry extends MappedEntry implements EnchantmentType {
        private final EnchantmentDefinition definition;
        private final MappedEntityRefSet<EnchantmentType> exclusive;
        private final StaticComponentMap effects;

        Entry(ResourceLocation name, int id, EnchantmentDefinition definition,
              MappedEntityRefSet<EnchantmentType> exclusive, StaticComponentMap effects) {
            super(name, id);
            this.definition = definition;
            this.exclusive = exclusive;
            this.effects = effects;
        }

        @Override
        public EnchantmentDefinition getDefinition() {
            return definition;
        }

        @Override
        public MappedEntityRefSet<EnchantmentType> getExclusiveRefSet() {
            return exclusive;
        }

        @Override
        public StaticComponentMap getEffects() {
            return effects;
        }
    }
}
