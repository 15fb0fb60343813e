/* Stands in for PacketEvents (not its code): block updates within one chunk section. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Getter;

/**
 * The section position packed into a long (x 22 bits, z 22 bits, y 20 bits), a VarInt count, then VarLongs of state id
 * << 12 | x << 8 | z << 4 | y.
 */
@Getter
public class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {
    private Vector3i sectionPosition;
    private EncodedBlock[] blocks;

    /** The trust-edges flag is not on the wire. */
    public WrapperPlayServerMultiBlockChange(Vector3i sectionPosition, Boolean trustEdges, EncodedBlock[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.sectionPosition = sectionPosition;
        this.blocks = blocks;
    }

    @Override
    public void read() {
        long section = readLong();
        sectionPosition = new Vector3i((int) (section >> 42), (int) (section << 44 >> 44), (int) (section << 22 >> 42));
        blocks = new EncodedBlock[readVarInt()];
        for (int i = 0; i < blocks.length; i++) {
            long block = readVarLong();
            int local = (int) (block & 0xFFF);
            blocks[i] = new EncodedBlock((int) (block >>> 12), (sectionPosition.x << 4) + (local >> 8 & 15),
                (sectionPosition.y << 4) + (local & 15), (sectionPosition.z << 4) + (local >> 4 & 15));
        }
    }

    @Override
    public void write() {
        writeLong((sectionPosition.x & 0x3FFFFFL) << 42 | (sectionPosition.z & 0x3FFFFFL) << 20 | sectionPosition.y & 0xFFFFFL);
        writeVarInt(blocks.length);
        for (EncodedBlock block : blocks) {
            writeVarLong((long) block.getBlockId() << 12 | (block.getX() & 15) << 8 | (block.getZ() & 15) << 4 | block.getY() & 15);
        }
    }

    /** A block state id at absolute block coordinates. */
    @lombok.Value
    public static class EncodedBlock {
        int blockId;
        int x;
        int y;
        int z;
    }
}
