/* Stands in for PacketEvents (not its code): an entity pick. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (VarInt), then whether to include its data. */
@Getter
public class WrapperPlayClientPickItemFromEntity extends PacketWrapper<WrapperPlayClientPickItemFromEntity> {
    private int entityId;
    private boolean includeData;

    public WrapperPlayClientPickItemFromEntity(int entityId, boolean includeData) {
        super(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY);
        this.entityId = entityId;
        this.includeData = includeData;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        includeData = readBoolean();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeBoolean(includeData);
    }
}
