/* Stands in for PacketEvents (not its code): frozen ticks to step. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The number of ticks, a VarInt. */
@Getter
public class WrapperPlayServerTickingStep extends PacketWrapper<WrapperPlayServerTickingStep> {
    private int tickSteps;

    public WrapperPlayServerTickingStep(int tickSteps) {
        super(PacketType.Play.Server.TICKING_STEP);
        this.tickSteps = tickSteps;
    }

    @Override
    public void read() {
        tickSteps = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(tickSteps);
    }
}
