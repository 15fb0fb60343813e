/* Stands in for PacketEvents (not its code): a chunk unload. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/** The chunk position packed into a long (z in the high half, x in the low). */
@Getter
public class WrapperPlayServerUnloadChunk extends PacketWrapper<WrapperPlayServerUnloadChunk> {
    private int chunkX;
    private int chunkZ;

    public WrapperPlayServerUnloadChunk(int chunkX, int chunkZ) {
        super(PacketType.Play.Server.UNLOAD_CHUNK);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public void read() {
        long packed = readLong();
        chunkX = (int) packed;
        chunkZ = (int) (packed >> 32);
    }

    @Override
    public void write() {
        writeLong((long) chunkZ << 32 | chunkX & 0xFFFFFFFFL);
    }
}
