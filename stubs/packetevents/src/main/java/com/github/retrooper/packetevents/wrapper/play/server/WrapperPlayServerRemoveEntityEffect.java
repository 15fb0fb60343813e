/* Stands in for PacketEvents (not its code): an effect removed from an entity. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Entity id and effect id, VarInts. */
@Getter
public class WrapperPlayServerRemoveEntityEffect extends PacketWrapper<WrapperPlayServerRemoveEntityEffect> {
    private int entityId;
    private PotionType potionType;

    public WrapperPlayServerRemoveEntityEffect(int entityId, PotionType potionType) {
        super(PacketType.Play.Server.REMOVE_ENTITY_EFFECT);
        this.entityId = entityId;
        this.potionType = potionType;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        potionType = readMappedEntity(PotionTypes.getRegistry());
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeMappedEntity(potionType);
    }
}
