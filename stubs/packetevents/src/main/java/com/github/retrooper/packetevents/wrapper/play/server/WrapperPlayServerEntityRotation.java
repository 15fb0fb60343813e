/* Stands in for PacketEvents (not its code): an entity rotation. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), yaw and pitch as angle bytes, then on ground. */
@Getter
public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    private int entityId;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayServerEntityRotation(int entityId, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_ROTATION);
        this.entityId = entityId;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        yaw = readAngle();
        pitch = readAngle();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeAngle(yaw);
        writeAngle(pitch);
        writeBoolean(onGround);
    }
}
