/* Stands in for PacketEvents (not its code): an entity's head rotation. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), then the head yaw as an angle byte. */
@Getter
public class WrapperPlayServerEntityHeadLook extends PacketWrapper<WrapperPlayServerEntityHeadLook> {
    private int entityId;
    private float headYaw;

    public WrapperPlayServerEntityHeadLook(int entityId, float headYaw) {
        super(PacketType.Play.Server.ENTITY_HEAD_LOOK);
        this.entityId = entityId;
        this.headYaw = headYaw;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        headYaw = readAngle();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeAngle(headYaw);
    }
}
