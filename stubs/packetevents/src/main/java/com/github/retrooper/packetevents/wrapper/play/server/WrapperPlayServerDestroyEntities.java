/* Stands in for PacketEvents (not its code): entity removals. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** A VarInt count, then the entity ids as VarInts. */
@Getter
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    @Override
    public void read() {
        entityIds = new int[readVarInt()];
        for (int i = 0; i < entityIds.length; i++) entityIds[i] = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityIds.length);
        for (int id : entityIds) writeVarInt(id);
    }
}
