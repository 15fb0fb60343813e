/* Stands in for PacketEvents (not its code): one chunk section in the 1.18+ format. */
package com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chunk section: the non-air block count (short), then two paletted containers, 4096 block states
 * (index y*256 + z*16 + x) and 64 biomes (index y*16 + z*4 + x, 4-block cells). A container is a bits per
 * entry byte, then a single VarInt value (0 bits), or a palette (VarInt count + VarInt ids) and packed
 * longs, or only the longs with global ids. Entries do not span longs; the long count follows from the bits.
 * As vanilla reads them, block bits 1 to 4 mean a 4-bit palette and biome bits up to 3 a palette.
 */
public final class Chunk_v1_18 {

    private final int blockCount;
    private final int[] blocks;
    private final int[] biomes;

    public Chunk_v1_18(int blockCount, int[] blocks, int[] biomes) {
        this.blockCount = blockCount;
        this.blocks = blocks;
        this.biomes = biomes;
    }

    /** Reads exactly one section. */
    public static Chunk_v1_18 read(PacketWrapper<?> packet) {
        int count = packet.readShort();
        return new Chunk_v1_18(count, readContainer(packet, 4096, 4, 8), readContainer(packet, 64, 1, 3));
    }

    /** Writes one section, with a single value or a palette (at most 256 block states, 8 biomes each). */
    public static void write(PacketWrapper<?> packet, Chunk_v1_18 section) {
        packet.writeShort(section.blockCount);
        writeContainer(packet, section.blocks, 4, 8);
        writeContainer(packet, section.biomes, 1, 3);
    }

    public int getBlockCount() {
        return blockCount;
    }

    public int getBlockId(int x, int y, int z) {
        return blocks[y << 8 | z << 4 | x];
    }

    /** The biome of a 4-block cell, coordinates 0 to 3. */
    public int getBiomeId(int x, int y, int z) {
        return biomes[y << 4 | z << 2 | x];
    }

    private static int[] readContainer(PacketWrapper<?> packet, int size, int minBits, int maxPaletteBits) {
        int bits = packet.readUnsignedByte();
        if (bits == 0) {
            int[] values = new int[size];
            Arrays.fill(values, packet.readVarInt());
            return values;
        }
        int[] palette = null;
        if (bits <= maxPaletteBits) {
            bits = Math.max(bits, minBits);
            palette = new int[packet.readVarInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = packet.readVarInt();
        }
        int perLong = 64 / bits;
        long[] data = new long[(size + perLong - 1) / perLong];
        for (int i = 0; i < data.length; i++) data[i] = packet.readLong();
        int[] values = new int[size];
        long mask = (1L << bits) - 1;
        for (int i = 0; i < size; i++) {
            int value = (int) (data[i / perLong] >>> (i % perLong) * bits & mask);
            values[i] = palette == null ? value : palette[value];
        }
        return values;
    }

    private static void writeContainer(PacketWrapper<?> packet, int[] values, int minBits, int maxPaletteBits) {
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for (int value : values) palette.putIfAbsent(value, palette.size());
        if (palette.size() == 1) {
            packet.writeByte(0);
            packet.writeVarInt(values[0]);
            return;
        }
        int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        // Too many distinct values for a palette throw here, where PacketEvents writes the section
        // with global ids instead.
        if (bits > maxPaletteBits) throw new IllegalArgumentException(palette.size() + " distinct values need a global palette");
        packet.writeByte(bits);
        packet.writeVarInt(palette.size());
        palette.keySet().forEach(packet::writeVarInt);
        int perLong = 64 / bits;
        long[] data = new long[(values.length + perLong - 1) / perLong];
        for (int i = 0; i < values.length; i++) data[i / perLong] |= (long) palette.get(values[i]) << (i % perLong) * bits;
        for (long value : data) packet.writeLong(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk_v1_18 chunk && blockCount == chunk.blockCount && Arrays.equals(blocks, chunk.blocks)
            && Arrays.equals(biomes, chunk.biomes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(blocks);
    }
}
