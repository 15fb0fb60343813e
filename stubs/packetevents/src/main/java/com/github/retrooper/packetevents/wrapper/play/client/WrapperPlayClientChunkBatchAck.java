/* Stands in for PacketEvents (not its code): a chunk batch acknowledgement. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The chunks per tick the client wants, a float. */
@Getter
public class WrapperPlayClientChunkBatchAck extends PacketWrapper<WrapperPlayClientChunkBatchAck> {
    private float desiredChunksPerTick;

    public WrapperPlayClientChunkBatchAck(float desiredChunksPerTick) {
        super(PacketType.Play.Client.CHUNK_BATCH_ACK);
        this.desiredChunksPerTick = desiredChunksPerTick;
    }

    @Override
    public void read() {
        desiredChunksPerTick = readFloat();
    }

    @Override
    public void write() {
        writeFloat(desiredChunksPerTick);
    }
}
