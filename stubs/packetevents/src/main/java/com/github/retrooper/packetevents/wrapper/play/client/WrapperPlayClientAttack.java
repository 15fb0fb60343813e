/* Stands in for PacketEvents (not its code): an attack on an entity. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The attacked entity id, a VarInt. */
@Getter
public class WrapperPlayClientAttack extends PacketWrapper<WrapperPlayClientAttack> {
    private int entityId;

    public WrapperPlayClientAttack(int entityId) {
        super(PacketType.Play.Client.ATTACK);
        this.entityId = entityId;
    }

    @Override
    public void read() {
        entityId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(entityId);
    }
}
