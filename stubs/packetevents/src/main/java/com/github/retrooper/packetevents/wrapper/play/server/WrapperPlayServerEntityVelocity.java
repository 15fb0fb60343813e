/* Stands in for PacketEvents (not its code): an entity's velocity. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), then the velocity as a low-precision vector. */
@Getter
public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    private int entityId;
    private Vector3d velocity;

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) {
        super(PacketType.Play.Server.ENTITY_VELOCITY);
        this.entityId = entityId;
        this.velocity = velocity;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        velocity = readLpVec3();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeLpVec3(velocity);
    }
}
