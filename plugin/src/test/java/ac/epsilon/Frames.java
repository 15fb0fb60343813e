package ac.epsilon;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.function.Consumer;

/** Frames as a 26.1 connection carries them past Epsilon's taps: VarInt packet id, then the body. */
final class Frames {

    private Frames() {
    }

    /**
     * Both versions are pinned to 26.1 so the wrapper encodes with 26.1 packet ids and layouts.
     * The bytes begin with the id VarInt.
     */
    static byte[] frame(PacketWrapper<?> packet, ConnectionState state) {
        packet.setClientVersion(ClientVersion.V_26_1);
        packet.setServerVersion(ServerVersion.V_26_1);
        return ByteBufHelper.copyBytes(packet.encode(state));
    }

    /** The sections of a flat column from y -64 (24 sections): four layers of stone, air above y -60. */
    static byte[] column(int stone) {
        // One section holds 16 × 16 × 16 = 4096 block states. The first 4 × 256 are its four
        // lowest layers.
        int[] blocks = new int[4096];
        Arrays.fill(blocks, 0, 4 * 256, stone);
        var buffer = Unpooled.buffer();
        var out = PacketWrapper.createUniversalPacketWrapper(buffer, ServerVersion.V_26_1);
        // The first argument is the count of non-air blocks: 1024 here, 0 for the air sections.
        Chunk_v1_18.write(out, new Chunk_v1_18(4 * 256, blocks, new int[64]));
        // Together with the stone section this makes 24 sections, 24 × 16 = 384 blocks tall,
        // matching the height ReplayTest registers.
        for (int section = 1; section < 24; section++) Chunk_v1_18.write(out, new Chunk_v1_18(0, new int[4096], new int[64]));
        return ByteBufHelper.copyBytes(buffer);
    }

    /** A packet the PacketEvents stand-in has no wrapper for, its body written field by field. */
    static PacketWrapper<?> packet(PacketTypeCommon type, Consumer<PacketWrapper<?>> body) {
        return new Body(type, body);
    }

    /**
     * Only write() is overridden, so encoding emits the id followed by exactly what the consumer
     * writes.
     */
    private static final class Body extends PacketWrapper<Body> {
        private final Consumer<PacketWrapper<?>> body;

        Body(PacketTypeCommon type, Consumer<PacketWrapper<?>> body) {
            super(type);
            this.body = body;
        }

        @Override
        public void write() {
            body.accept(this);
        }
    }
}
