/* Stands in for PacketEvents (not its code): an entity's passengers. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The vehicle id, then a VarInt count of passenger ids (VarInts). */
@Getter
public class WrapperPlayServerSetPassengers extends PacketWrapper<WrapperPlayServerSetPassengers> {
    private int entityId;
    private int[] passengers;

    public WrapperPlayServerSetPassengers(int entityId, int[] passengers) {
        super(PacketType.Play.Server.SET_PASSENGERS);
        this.entityId = entityId;
        this.passengers = passengers;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        passengers = new int[readVarInt()];
        for (int i = 0; i < passengers.length; i++) passengers[i] = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        writeVarInt(passengers.length);
        for (int id : passengers) writeVarInt(id);
    }
}
