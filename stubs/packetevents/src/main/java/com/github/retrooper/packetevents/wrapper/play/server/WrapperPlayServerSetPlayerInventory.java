/* Stands in for PacketEvents (not its code): a player inventory slot. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The slot (VarInt), then the stack. */
@Getter
public class WrapperPlayServerSetPlayerInventory extends PacketWrapper<WrapperPlayServerSetPlayerInventory> {
    private int slot;
    private ItemStack stack;

    public WrapperPlayServerSetPlayerInventory(int slot, ItemStack stack) {
        super(PacketType.Play.Server.SET_PLAYER_INVENTORY);
        this.slot = slot;
        this.stack = stack;
    }

    @Override
    public void read() {
        slot = readVarInt();
        stack = readItemStack();
    }

    @Override
    public void write() {
        writeVarInt(slot);
        writeItemStack(stack);
    }
}
