/* Stands in for PacketEvents (not its code): the server tick rate. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The tick rate (float), then whether ticking is frozen. */
@Getter
public class WrapperPlayServerTickingState extends PacketWrapper<WrapperPlayServerTickingState> {
    private float tickRate;
    private boolean frozen;

    public WrapperPlayServerTickingState(float tickRate, boolean frozen) {
        super(PacketType.Play.Server.TICKING_STATE);
        this.tickRate = tickRate;
        this.frozen = frozen;
    }

    @Override
    public void read() {
        tickRate = readFloat();
        frozen = readBoolean();
    }

    @Override
    public void write() {
        writeFloat(tickRate);
        writeBoolean(frozen);
    }
}
