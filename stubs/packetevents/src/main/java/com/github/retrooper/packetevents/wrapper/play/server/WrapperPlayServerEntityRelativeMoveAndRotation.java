/* Stands in for PacketEvents (not its code): a relative entity move with rotation. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), the deltas as shorts of 1/4096 block, yaw and pitch as angle bytes, then on ground. */
@Getter
public class WrapperPlayServerEntityRelativeMoveAndRotation extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    private int entityId;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    private float yaw;
    private float pitch;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ,
            float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        deltaX = delta(readShort());
        deltaY = delta(readShort());
        deltaZ = delta(readShort());
        yaw = readAngle();
        pitch = readAngle();
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeShort(delta(deltaX));
        writeShort(delta(deltaY));
        writeShort(delta(deltaZ));
        writeAngle(yaw);
        writeAngle(pitch);
        writeBoolean(onGround);
    }

    private static double delta(short value) {
        return value / 4096.0;
    }

    private static short delta(double value) {
        return (short) Math.round(value * 4096.0);
    }
}
