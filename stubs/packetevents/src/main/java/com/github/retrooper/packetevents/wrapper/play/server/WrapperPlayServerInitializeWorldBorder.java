/* Stands in for PacketEvents (not its code): the world border. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Center x and z, old and new diameter (doubles), lerp time (VarLong), portal teleport boundary, warning blocks and
 * warning time (VarInts).
 */
@Getter
public class WrapperPlayServerInitializeWorldBorder extends PacketWrapper<WrapperPlayServerInitializeWorldBorder> {
    private double x;
    private double z;
    private double oldDiameter;
    private double newDiameter;
    private long speed;
    private int portalTeleportBoundary;
    private int warningBlocks;
    private int warningTime;

    public WrapperPlayServerInitializeWorldBorder(double x, double z, double oldDiameter, double newDiameter,
            long speed, int portalTeleportBoundary, int warningBlocks, int warningTime) {
        super(PacketType.Play.Server.INITIALIZE_WORLD_BORDER);
        this.x = x;
        this.z = z;
        this.oldDiameter = oldDiameter;
        this.newDiameter = newDiameter;
        this.speed = speed;
        this.portalTeleportBoundary = portalTeleportBoundary;
        this.warningBlocks = warningBlocks;
        this.warningTime = warningTime;
    }

    @Override
    public void read() {
        x = readDouble();
        z = readDouble();
        oldDiameter = readDouble();
        newDiameter = readDouble();
        speed = readVarLong();
        portalTeleportBoundary = readVarInt();
        warningBlocks = readVarInt();
        warningTime = readVarInt();
    }

    @Override
    public void write() {
        writeDouble(x);
        writeDouble(z);
        writeDouble(oldDiameter);
        writeDouble(newDiameter);
        writeVarLong(speed);
        writeVarInt(portalTeleportBoundary);
        writeVarInt(warningBlocks);
        writeVarInt(warningTime);
    }
}
