/* Stands in for PacketEvents (not its code): a block data query. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** Transaction id (VarInt), then the block position. */
@Getter
public class WrapperPlayClientQueryBlockNBT extends PacketWrapper<WrapperPlayClientQueryBlockNBT> {
    private int transactionId;
    private Vector3i blockPosition;

    public WrapperPlayClientQueryBlockNBT(int transactionId, Vector3i blockPosition) {
        super(PacketType.Play.Client.QUERY_BLOCK_NBT);
        this.transactionId = transactionId;
        this.blockPosition = blockPosition;
    }

    @Override
    public void read() {
        transactionId = readVarInt();
        blockPosition = readBlockPosition();
    }

    @Override
    public void write() {
        writeVarInt(transactionId);
        writeBlockPosition(blockPosition);
    }
}
