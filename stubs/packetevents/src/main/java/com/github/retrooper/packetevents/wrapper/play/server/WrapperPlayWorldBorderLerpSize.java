/* Stands in for PacketEvents (not its code): a world border resize. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Old and new diameter (doubles), then the time in milliseconds (VarLong). */
@Getter
public class WrapperPlayWorldBorderLerpSize extends PacketWrapper<WrapperPlayWorldBorderLerpSize> {
    private double oldDiameter;
    private double newDiameter;
    private long speed;

    public WrapperPlayWorldBorderLerpSize(double oldDiameter, double newDiameter, long speed) {
        super(PacketType.Play.Server.WORLD_BORDER_LERP_SIZE);
        this.oldDiameter = oldDiameter;
        this.newDiameter = newDiameter;
        this.speed = speed;
    }

    @Override
    public void read() {
        oldDiameter = readDouble();
        newDiameter = readDouble();
        speed = readVarLong();
    }

    @Override
    public void write() {
        writeDouble(oldDiameter);
        writeDouble(newDiameter);
        writeVarLong(speed);
    }
}
