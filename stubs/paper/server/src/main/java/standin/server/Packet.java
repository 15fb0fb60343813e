/* Stands in for the Paper server (not Paper's code): a packet the PacketEvents stand-in has no wrapper for. */
package standin.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import io.netty.buffer.ByteBuf;
import java.util.function.Consumer;

/** A packet whose body is written with the wrapper codecs by a function. */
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
    static <W extends PacketWrapper<?>> W read(W blank, ByteBuf body) {
        blank.setBuffer(body);
        // The version here is fixed, not taken from the connection.
        blank.setClientVersion(com.github.retrooper.packetevents.protocol.player.ClientVersion.V_26_1);
        blank.setServerVersion(com.github.retrooper.packetevents.manager.server.ServerVersion.V_26_1);
        blank.read();
        return blank;
    }
}
