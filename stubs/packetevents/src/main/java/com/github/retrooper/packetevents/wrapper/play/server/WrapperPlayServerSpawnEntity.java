/* Stands in for PacketEvents (not its code): an entity spawn. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import java.util.UUID;
import lombok.Getter;

/**
 * Entity id (VarInt), UUID, entity type (VarInt), position (three doubles), velocity (low-precision
 * vector), pitch, yaw and head yaw (angle bytes), then the data (VarInt).
 */
@Getter
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private int entityId;
    private UUID uuid;
    private EntityType entityType;
    private Vector3d position;
    private Vector3d velocity;
    private float pitch;
    private float yaw;
    private float headYaw;
    private int data;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position,
            float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid.orElse(new UUID(0, 0));
        this.entityType = entityType;
        this.position = position;
        this.velocity = velocity.orElse(Vector3d.zero());
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        uuid = readUUID();
        entityType = readMappedEntity(EntityTypes.getRegistry());
        position = readVector3d();
        velocity = readLpVec3();
        pitch = readAngle();
        yaw = readAngle();
        headYaw = readAngle();
        data = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeUUID(uuid);
        writeMappedEntity(entityType);
        writeVector3d(position);
        writeLpVec3(velocity);
        writeAngle(pitch);
        writeAngle(yaw);
        writeAngle(headYaw);
        writeVarInt(data);
    }

    /**
     * In this stub the getter always returns a present UUID, so an empty Optional given to the
     * constructor comes back as the nil UUID, unlike PacketEvents, which hands back the Optional
     * it holds.
     */
    public Optional<UUID> getUUID() {
        return Optional.of(uuid);
    }

    /**
     * Likewise this always returns a present velocity, zero when the constructor got an empty
     * Optional, whereas PacketEvents returns its stored Optional.
     */
    public Optional<Vector3d> getVelocity() {
        return Optional.of(velocity);
    }
}
