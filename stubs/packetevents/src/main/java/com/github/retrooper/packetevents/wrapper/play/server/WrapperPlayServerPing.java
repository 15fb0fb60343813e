/* Stands in for PacketEvents (not its code): a ping (the configuration one has the same body). */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The ping id, an int. */
@Getter
public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    private int id;

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    @Override
    public void read() {
        id = readInt();
    }

    @Override
    public void write() {
        writeInt(id);
    }
}
