/* Stands in for PacketEvents (not its code): a menu slot. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Container id and state id (VarInts), slot (short), then the stack. */
@Getter
public class WrapperPlayServerSetSlot extends PacketWrapper<WrapperPlayServerSetSlot> {
    private int windowId;
    private int stateId;
    private int slot;
    private ItemStack item;

    public WrapperPlayServerSetSlot(int windowId, int stateId, int slot, ItemStack item) {
        super(PacketType.Play.Server.SET_SLOT);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        stateId = readVarInt();
        slot = readShort();
        item = readItemStack();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(stateId);
        writeShort(slot);
        writeItemStack(item);
    }
}
