/* Stands in for PacketEvents (not its code): a mount inventory opening. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Container id and inventory columns (VarInts), then the entity id (int). */
@Getter
public class WrapperPlayServerOpenHorseWindow extends PacketWrapper<WrapperPlayServerOpenHorseWindow> {
    private int windowId;
    private int slotCount;
    private int entityId;

    public WrapperPlayServerOpenHorseWindow(int windowId, int slotCount, int entityId) {
        super(PacketType.Play.Server.OPEN_HORSE_WINDOW);
        this.windowId = windowId;
        this.slotCount = slotCount;
        this.entityId = entityId;
    }

    @Override
    public void read() {
        windowId = readVarInt();
        slotCount = readVarInt();
        entityId = readInt();
    }

    @Override
    public void write() {
        writeVarInt(windowId);
        writeVarInt(slotCount);
        writeInt(entityId);
    }
}
