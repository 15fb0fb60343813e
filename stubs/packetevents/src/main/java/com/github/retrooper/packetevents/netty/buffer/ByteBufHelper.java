/* Stands in for PacketEvents (not its code): buffer operations on netty buffers passed as Object. */
package com.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.ByteBuf;

/** Operations on a netty {@link ByteBuf} typed as Object, including the protocol's VarInt. */
public final class ByteBufHelper {

    private ByteBufHelper() {
    }

    /** Reads a VarInt (1 to 5 bytes, 7 bits each, low group first), advancing the reader index. */
    public static int readVarInt(Object buffer) {
        ByteBuf buf = (ByteBuf) buffer;
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte part = buf.readByte();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
    }

    public static void writeVarInt(Object buffer, int value) {
        ByteBuf buf = (ByteBuf) buffer;
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static void release(Object buffer) {
        ((ByteBuf) buffer).release();
    }

    /** The readable bytes, leaving the reader index where it is. */
    public static byte[] copyBytes(Object buffer) {
        ByteBuf buf = (ByteBuf) buffer;
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        return bytes;
    }

    public static int readableBytes(Object buffer) {
        return ((ByteBuf) buffer).readableBytes();
    }

    public static int readerIndex(Object buffer) {
        return ((ByteBuf) buffer).readerIndex();
    }

    public static void getBytes(Object buffer, int index, byte[] destination) {
        ((ByteBuf) buffer).getBytes(index, destination);
    }
}
