/* Stands in for PacketEvents (not its code): an entity event. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The entity id (int), then the status (byte). */
@Getter
public class WrapperPlayServerEntityStatus extends PacketWrapper<WrapperPlayServerEntityStatus> {
    private int entityId;
    private int status;

    public WrapperPlayServerEntityStatus(int entityId, int status) {
        super(PacketType.Play.Server.ENTITY_STATUS);
        this.entityId = entityId;
        this.status = status;
    }

    @Override
    public void read() {
        entityId = readInt();
        status = readByte();
    }

    @Override
    public void write() {
        writeInt(entityId);
        writeByte(status);
    }
}
