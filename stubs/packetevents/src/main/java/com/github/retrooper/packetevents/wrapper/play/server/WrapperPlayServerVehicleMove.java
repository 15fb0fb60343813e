/* Stands in for PacketEvents (not its code): a vehicle position correction. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Position (three doubles), then yaw and pitch (floats). */
@Getter
public class WrapperPlayServerVehicleMove extends PacketWrapper<WrapperPlayServerVehicleMove> {
    /**
     * These fields have no setters here, unlike PacketEvents' wrapper, so listeners cannot change
     * them.
     */
    private Vector3d position;
    private float yaw;
    private float pitch;

    public WrapperPlayServerVehicleMove(Vector3d position, float yaw, float pitch) {
        super(PacketType.Play.Server.VEHICLE_MOVE);
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void read() {
        position = readVector3d();
        yaw = readFloat();
        pitch = readFloat();
    }

    @Override
    public void write() {
        writeVector3d(position);
        writeFloat(yaw);
        writeFloat(pitch);
    }
}
