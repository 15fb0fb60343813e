/* Stands in for PacketEvents (not its code): one slot of an equipment packet. */
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import lombok.Value;

/** A slot and the stack in it. */
@Value
public class Equipment {
    EquipmentSlot slot;
    ItemStack item;
}
