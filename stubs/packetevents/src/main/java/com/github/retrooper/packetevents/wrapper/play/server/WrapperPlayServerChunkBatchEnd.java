/* Stands in for PacketEvents (not its code): the end of a chunk batch. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The number of chunks in the batch, a VarInt. */
@Getter
public class WrapperPlayServerChunkBatchEnd extends PacketWrapper<WrapperPlayServerChunkBatchEnd> {
    private int batchSize;

    public WrapperPlayServerChunkBatchEnd(int batchSize) {
        super(PacketType.Play.Server.CHUNK_BATCH_END);
        this.batchSize = batchSize;
    }

    @Override
    public void read() {
        batchSize = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(batchSize);
    }
}
