/* Stands in for PacketEvents (not its code): an entity animation. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), then the animation id (unsigned byte). */
@Getter
public class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {
    private int entityId;
    private EntityAnimationType type;

    public WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) {
        super(PacketType.Play.Server.ENTITY_ANIMATION);
        this.entityId = entityId;
        this.type = type;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        type = EntityAnimationType.getById(readUnsignedByte());
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeByte(type.id);
    }

    /** The animations with their wire ids. */
    public enum EntityAnimationType {
        SWING_MAIN_ARM(0), WAKE_UP(2), SWING_OFF_HAND(3), CRITICAL_HIT(4), MAGIC_CRITICAL_HIT(5);

        private final int id;

        EntityAnimationType(int id) {
            this.id = id;
        }

        public static EntityAnimationType getById(int id) {
            for (EntityAnimationType type : values()) if (type.id == id) return type;
            throw new IllegalArgumentException("entity animation " + id);
        }
    }
}
