/* Stands in for PacketEvents (not its code): an enchantment's definition. */
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import lombok.Value;

/** The items an enchantment applies to, its highest level and its anvil cost. */
@Value
public class EnchantmentDefinition {
    MappedEntitySet<ItemType> supportedItems;
    int maxLevel;
    int anvilCost;
}
