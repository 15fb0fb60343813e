/* Stands in for PacketEvents (not its code): unpooled netty buffers typed as Object. */
package com.github.retrooper.packetevents.netty.buffer;

import io.netty.buffer.Unpooled;

/** Makes unpooled netty buffers. */
public final class UnpooledByteBufAllocationHelper {

    private UnpooledByteBufAllocationHelper() {
    }

    /** A buffer holding a copy of the bytes. */
    public static Object copiedBuffer(byte[] bytes) {
        return Unpooled.copiedBuffer(bytes);
    }

    /** A buffer over the bytes themselves. */
    public static Object wrappedBuffer(byte[] bytes) {
        return Unpooled.wrappedBuffer(bytes);
    }

    /** An empty buffer that grows as it is written. */
    public static Object buffer() {
        return Unpooled.buffer();
    }
}
