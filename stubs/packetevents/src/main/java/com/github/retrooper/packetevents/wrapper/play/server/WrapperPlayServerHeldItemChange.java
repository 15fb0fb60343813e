/* Stands in for PacketEvents (not its code): the selected hotbar slot. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The slot, a VarInt. */
@Getter
public class WrapperPlayServerHeldItemChange extends PacketWrapper<WrapperPlayServerHeldItemChange> {
    private int slot;

    public WrapperPlayServerHeldItemChange(int slot) {
        super(PacketType.Play.Server.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    @Override
    public void read() {
        slot = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(slot);
    }
}
