/* Stands in for PacketEvents (not its code): the enchantment effect component types, known by name. */
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Enchantment effect types; only their names matter here (registry data carries effects as NBT). */
public final class EnchantEffectComponentTypes {

    private static final Map<ResourceLocation, ComponentType<?>> BY_NAME = new ConcurrentHashMap<>();

    public static final ComponentType<?> PREVENT_ARMOR_CHANGE = getByName("minecraft:prevent_armor_change");

    private EnchantEffectComponentTypes() {
    }

    /** The one effect type of that name. */
    public static ComponentType<?> getByName(String name) {
        return BY_NAME.computeIfAbsent(new ResourceLocation(name), key -> new ComponentType<>(key, -1, null));
    }
}
