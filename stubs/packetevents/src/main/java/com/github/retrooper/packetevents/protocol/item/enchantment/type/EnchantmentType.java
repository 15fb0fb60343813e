/* Stands in for PacketEvents (not its code): an enchantment from the synced registry. */
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.component.StaticComponentMap;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntityRefSet;

/** An enchantment: its definition, the enchantments it excludes and its effect types. */
public interface EnchantmentType extends MappedEntity {

    EnchantmentDefinition getDefinition();

    MappedEntityRefSet<EnchantmentType> getExclusiveRefSet();

    StaticComponentMap getEffects();
}
