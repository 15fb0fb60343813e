/* Stands in for PacketEvents (not its code): the enchantments and stored_enchantments components. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import java.util.Map;
import lombok.Value;

/** Enchantments and their levels, in order. */
@Value
public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    Map<EnchantmentType, Integer> enchantments;

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }
}
