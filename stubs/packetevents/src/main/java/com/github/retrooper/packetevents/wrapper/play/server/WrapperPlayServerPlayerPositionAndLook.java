/* Stands in for PacketEvents (not its code): a teleport of the player. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * Teleport id (VarInt), position and delta movement (three doubles each), yaw and pitch (floats), then the relative
 * flags (int).
 */
@Getter
public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private int teleportId;
    private double x;
    private double y;
    private double z;
    private Vector3d deltaMovement;
    private float yaw;
    private float pitch;
    private RelativeFlag relativeFlags;

    /** Delta movement zero; the dismount flag is not on the wire. */
    public WrapperPlayServerPlayerPositionAndLook(double x, double y, double z, float yaw, float pitch,
            byte relativeFlags, int teleportId, boolean dismountVehicle) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.teleportId = teleportId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.deltaMovement = Vector3d.zero();
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = new RelativeFlag(relativeFlags & 0xFF);
    }

    @Override
    public void read() {
        teleportId = readVarInt();
        x = readDouble();
        y = readDouble();
        z = readDouble();
        deltaMovement = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
        relativeFlags = new RelativeFlag(readInt());
    }

    @Override
    public void write() {
        writeVarInt(teleportId);
        writeDouble(x);
        writeDouble(y);
        writeDouble(z);
        writeVector3d(deltaMovement);
        writeFloat(yaw);
        writeFloat(pitch);
        writeInt(relativeFlags.getFullMask());
    }
}
