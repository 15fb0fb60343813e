/* Stands in for the Minecraft client (not its code): a packet the PacketEvents stand-in has no wrapper for. */
package standin.bot;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import io.netty.buffer.Unpooled;
import java.util.function.Consumer;

/** A packet whose body is written with the wrapper codecs by a function; also reads received bodies. */
final class Packet extends PacketWrapper<Packet> {

    private final Consumer<PacketWrapper<?>> body;

    Packet(PacketTypeCommon type, Consumer<PacketWrapper<?>> body) {
        super(type);
        this.body = body;
    }

    @Override
    public void write() {
        body.accept(this);
    }

    /** Decodes a received body (after the packet id) into a wrapper built with placeholder values. */
    static <W extends PacketWrapper<?>> W read(W blank, byte[] body) {
        blank.setBuffer(Unpooled.wrappedBuffer(body));
        blank.setClientVersion(ClientVersion.V_26_1);
        blank.setServerVersion(ServerVersion.V_26_1);
        blank.read();
        return blank;
    }

    /** A reader over a received body. */
    static PacketWrapper<?> in(byte[] body) {
        return PacketWrapper.createUniversalPacketWrapper(Unpooled.wrappedBuffer(body), ServerVersion.V_26_1);
    }
}
