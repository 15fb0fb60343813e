/* Stands in for PacketEvents (not its code): a projectile's acceleration power. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), then the power (double). */
@Getter
public class WrapperPlayServerProjectilePower extends PacketWrapper<WrapperPlayServerProjectilePower> {
    private int entityId;
    private double power;

    public WrapperPlayServerProjectilePower(int entityId, double power) {
        super(PacketType.Play.Server.PROJECTILE_POWER);
        this.entityId = entityId;
        this.power = power;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        power = readDouble();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeDouble(power);
    }
}
