/* Stands in for PacketEvents (not its code): a relative entity move. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), the deltas as shorts of 1/4096 block, then on ground. */
@Getter
public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    private int entityId;
    private double deltaX;
    private double deltaY;
    private double deltaZ;
    private boolean onGround;

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ,
            boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        deltaX = delta(readShort());
        deltaY = delta(readShort());
        deltaZ = delta(readShort());
        onGround = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeShort(delta(deltaX));
        writeShort(delta(deltaY));
        writeShort(delta(deltaZ));
        writeBoolean(onGround);
    }

    private static double delta(short value) {
        return value / 4096.0;
    }

    private static short delta(double value) {
        return (short) Math.round(value * 4096.0);
    }
}
