/* Stands in for PacketEvents (not its code): a menu's contents. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Getter;

/** Container id and state id (VarInts), a VarInt count of stacks, the stacks, then the carried stack. */
@Getter
public class WrapperPlayServerWindowItems extends PacketWrapper<WrapperPlayServerWindowItems> {
    private int windowId;
    private int stateId;
    private List<ItemStack> items;
    private ItemStack carriedItem;

    public WrapperPlayServerWindowItems(int windowId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
        super(PacketType.Play.Server.WINDOW_ITEMS);
        this.windowId = windowId;
        this.stateId = stateId;
        this.items = items;
        this.carriedItem = carriedItem;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        stateId = readVarInt();
        items = readList(PacketWrapper::readItemStack);
        carriedItem = readItemStack();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId);
        writeList(items, PacketWrapper::writeItemStack);
        writeItemStack(carriedItem);
    }
}
