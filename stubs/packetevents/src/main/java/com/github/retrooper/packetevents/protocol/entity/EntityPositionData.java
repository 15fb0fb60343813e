/* Stands in for PacketEvents (not its code): an entity's position, motion and rotation. */
package com.github.retrooper.packetevents.protocol.entity;

import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Value;

/** Position and delta movement (three doubles each), then yaw and pitch (floats). */
@Value
public class EntityPositionData {
    Vector3d position;
    Vector3d deltaMovement;
    float yaw;
    float pitch;

    public static EntityPositionData read(PacketWrapper<?> packet) {
        return new EntityPositionData(packet.readVector3d(), packet.readVector3d(), packet.readFloat(), packet.readFloat());
    }

    public static void write(PacketWrapper<?> packet, EntityPositionData data) {
        packet.writeVector3d(data.position);
        packet.writeVector3d(data.deltaMovement);
        packet.writeFloat(data.yaw);
        packet.writeFloat(data.pitch);
    }
}
