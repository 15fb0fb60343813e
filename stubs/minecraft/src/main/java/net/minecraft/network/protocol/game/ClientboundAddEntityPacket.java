/* Stands in for Minecraft (not its code): the spawn of a non-player entity. */
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** Id, UUID, position, angles (kept as 1/256 turns, as sent), kind, data and motion of a spawn. */
public class ClientboundAddEntityPacket {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x;
    private final double y;
    private final double z;
    private final Vec3 movement;
    private final byte xRot;
    private final byte yRot;
    private final byte yHeadRot;
    private final int data;

    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
                                      EntityType<?> type, int data, Vec3 movement, double yHeadRot) {
        this.id = id;
        this.uuid = uuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = Mth.packDegrees(xRot);
        this.yRot = Mth.packDegrees(yRot);
        this.yHeadRot = Mth.packDegrees((float) yHeadRot);
        this.type = type;
        this.data = data;
        this.movement = movement;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 getMovement() {
        return movement;
    }

    public float getXRot() {
        return Mth.unpackDegrees(xRot);
    }

    public float getYRot() {
        return Mth.unpackDegrees(yRot);
    }

    public float getYHeadRot() {
        return Mth.unpackDegrees(yHeadRot);
    }

    public int getData() {
        return data;
    }
}
