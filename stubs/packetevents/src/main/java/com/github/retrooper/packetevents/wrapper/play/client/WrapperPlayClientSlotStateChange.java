/* Stands in for PacketEvents (not its code): a crafter slot toggle. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Slot and container id (VarInts), then the new state. */
@Getter
public class WrapperPlayClientSlotStateChange extends PacketWrapper<WrapperPlayClientSlotStateChange> {
    private int slot;
    private int windowId;
    private boolean state;

    public WrapperPlayClientSlotStateChange(int slot, int windowId, boolean state) {
        super(PacketType.Play.Client.SLOT_STATE_CHANGE);
        this.slot = slot;
        this.windowId = windowId;
        this.state = state;
    }

    @Override
    public void read() {
        slot = readVarInt();
        windowId = readVarInt();
        state = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(slot);
        writeVarInt(windowId);
        writeBoolean(state);
    }
}
