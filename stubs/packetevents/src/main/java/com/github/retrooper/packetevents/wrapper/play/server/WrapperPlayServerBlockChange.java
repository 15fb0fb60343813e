/* Stands in for PacketEvents (not its code): a block update. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The block position, then the block state id (VarInt). */
@Getter
public class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private Vector3i blockPosition;
    private int blockId;

    public WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) {
        super(PacketType.Play.Server.BLOCK_CHANGE);
        this.blockPosition = blockPosition;
        this.blockId = blockId;
    }

    @Override
    public void read() {
        blockPosition = readBlockPosition();
        blockId = readVarInt();
    }

    @Override
    public void write() {
        writeBlockPosition(blockPosition);
        writeVarInt(blockId);
    }
}
