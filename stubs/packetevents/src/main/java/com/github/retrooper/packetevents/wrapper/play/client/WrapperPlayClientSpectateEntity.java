/* Stands in for PacketEvents (not its code): a spectator camera choice. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** An optional entity id: presence flag, then a VarInt. */
@Getter
public class WrapperPlayClientSpectateEntity extends PacketWrapper<WrapperPlayClientSpectateEntity> {
    private boolean hasEntityId;
    private int entityId;

    public WrapperPlayClientSpectateEntity(int entityId) {
        super(PacketType.Play.Client.SPECTATE_ENTITY);
        this.hasEntityId = true;
        this.entityId = entityId;
    }

    @Override
    public void read() {
        hasEntityId = readBoolean();
        entityId = hasEntityId ? readVarInt() : -1;
    }

    @Override
    public void write() {
        writeBoolean(hasEntityId);
        if (hasEntityId) writeVarInt(entityId);
    }

    public boolean hasEntityId() {
        return hasEntityId;
    }
}
