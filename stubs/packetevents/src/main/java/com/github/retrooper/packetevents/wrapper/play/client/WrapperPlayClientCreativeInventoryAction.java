/* Stands in for PacketEvents (not its code): a creative inventory slot set. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The slot (short), then the stack with length-prefixed component values. */
@Getter
public class WrapperPlayClientCreativeInventoryAction extends PacketWrapper<WrapperPlayClientCreativeInventoryAction> {
    private int slot;
    private ItemStack itemStack;

    public WrapperPlayClientCreativeInventoryAction(int slot, ItemStack itemStack) {
        super(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION);
        this.slot = slot;
        this.itemStack = itemStack;
    }

    @Override
    public void read() {
        slot = readShort();
        itemStack = ItemStack.read(this, true);
    }

    @Override
    public void write() {
        writeShort(slot);
        ItemStack.write(this, itemStack, true);
    }
}
