/* Stands in for PacketEvents (not its code): an entity data query. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Transaction id and entity id, VarInts. */
@Getter
public class WrapperPlayClientQueryEntityNBT extends PacketWrapper<WrapperPlayClientQueryEntityNBT> {
    private int transactionId;
    private int entityId;

    public WrapperPlayClientQueryEntityNBT(int transactionId, int entityId) {
        super(PacketType.Play.Client.QUERY_ENTITY_NBT);
        this.transactionId = transactionId;
        this.entityId = entityId;
    }

    @Override
    public void read() {
        transactionId = readVarInt();
        entityId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(transactionId);
        writeVarInt(entityId);
    }
}
