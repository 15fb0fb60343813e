/* Stands in for PacketEvents (not its code): the client's flying state. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** A flags byte; 0x02 is flying. */
@Getter
public class WrapperPlayClientPlayerAbilities extends PacketWrapper<WrapperPlayClientPlayerAbilities> {
    private boolean flying;

    public WrapperPlayClientPlayerAbilities(boolean flying) {
        super(PacketType.Play.Client.PLAYER_ABILITIES);
        this.flying = flying;
    }

    @Override
    public void read() {
        flying = (readByte() & 0x02) != 0;
    }

    @Override
    public void write() {
        writeByte(flying ? 0x02 : 0);
    }
}
