/* Stands in for PacketEvents (not its code): a merchant trade selection. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The trade index, a VarInt. */
@Getter
public class WrapperPlayClientSelectTrade extends PacketWrapper<WrapperPlayClientSelectTrade> {
    private int slot;

    public WrapperPlayClientSelectTrade(int slot) {
        super(PacketType.Play.Client.SELECT_TRADE);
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
