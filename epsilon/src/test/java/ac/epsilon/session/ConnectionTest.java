/*
 * Drives Connection on an EmbeddedChannel whose pipeline stands in for the server's: a splitter
 * and PacketEvents' decoder and encoder slots, all pass-through adapters. Frames are written into
 * the channel and read back out. A consumer lambda records what Connection hands it, and its
 * answer decides whether an inbound frame continues. One test follows a connection from handshake
 * and login into configuration, play and back, and checks which phase each direction's frames are
 * captured under; the other checks that start rejects an unknown client protocol.
 */
package ac.epsilon.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectionTest {

    private final EmbeddedChannel channel = new EmbeddedChannel();
    /** What the consumer was handed, as "kind type". */
    private final List<String> captured = new ArrayList<>();
    /**
     * Raw payloads kept in the same order as captured, so index 0 belongs to the first captured
     * frame.
     */
    private final List<byte[]> payloads = new ArrayList<>();
    private final Connection connection;

    ConnectionTest() {
        // The server's pipeline as far as Connection relies on it: a splitter, then PacketEvents' codecs.
        channel.pipeline().addLast("splitter", new ChannelInboundHandlerAdapter());
        channel.pipeline().addLast(PacketEvents.DECODER_NAME, new ChannelInboundHandlerAdapter());
        channel.pipeline().addLast(PacketEvents.ENCODER_NAME, new ChannelOutboundHandlerAdapter());
        connection = new Connection(channel, (protocol, kind, id, payload) -> {
            // Every captured frame must be tagged with the 26.1 protocol that the handshake
            // announced.
            assertEquals(ClientVersion.V_26_1.getProtocolVersion(), protocol);
            // The kind's client and configuration flags pick the side and state, so the id is
            // resolved in the 26.1 packet tables for the phase Connection assigned.
            PacketTypeCommon type = PacketType.getById(kind.client() ? PacketSide.CLIENT : PacketSide.SERVER,
                    kind.configuration() ? ConnectionState.CONFIGURATION : ConnectionState.PLAY, ClientVersion.V_26_1, id);
            captured.add(kind + " " + type.getName());
            payloads.add(payload);
            // The consumer refuses the client's movement.
            return type != PacketType.Play.Client.PLAYER_POSITION;
        });
    }

    /**
     * A frame without a length prefix, as it looks after the splitter: the id as a VarInt, then
     * each body value as a VarInt.
     */
    private static ByteBuf frame(int id, int... body) {
        ByteBuf frame = Unpooled.buffer();
        ByteBufHelper.writeVarInt(frame, id);
        for (int value : body) ByteBufHelper.writeVarInt(frame, value);
        return frame;
    }

    private static ByteBuf frame(PacketTypeCommon type) {
        return frame(type.getId(ClientVersion.V_26_1), 42);
    }

    /** Sends a client frame; returns whether it went on past the taps. */
    private boolean in(PacketTypeCommon type) {
        channel.writeInbound(frame(type));
        // readInbound gives null when a tap dropped the frame; a passed buffer is released so no
        // reference is left held.
        ByteBuf passed = channel.readInbound();
        if (passed != null) passed.release();
        return passed != null;
    }

    private void out(PacketTypeCommon type) {
        channel.writeOutbound(frame(type));
        ByteBuf sent = channel.readOutbound();
        assertNotNull(sent, "outbound frames always pass");
        sent.release();
    }

    /**
     * The cast fails if the handshake frame did not pass through.
     */
    private void handshake(int protocol) {
        // Only the packet id and the protocol version are read; the rest of the handshake does not matter.
        channel.writeInbound(frame(0, protocol));
        ((ByteBuf) channel.readInbound()).release();
    }

    @Test
    void followsThePhasesAndCapturesConfigurationAndPlayBothWays() {
        handshake(ClientVersion.V_26_1.getProtocolVersion());
        // Called after the handshake in both tests, so the client's protocol is already known when
        // start checks it.
        connection.start();
        // Login frames pass uncaptured; the login acknowledgement moves the client into configuration.
        assertTrue(in(PacketType.Login.Client.LOGIN_START));
        assertTrue(in(PacketType.Login.Client.LOGIN_SUCCESS_ACK));
        assertTrue(in(PacketType.Configuration.Client.CLIENT_SETTINGS));
        out(PacketType.Configuration.Server.REGISTRY_DATA);
        out(PacketType.Configuration.Server.CONFIGURATION_END);
        // Sent after the server's configuration end, this keep-alive is already captured as play,
        // while client frames stay configuration until the client acknowledges.
        out(PacketType.Play.Server.KEEP_ALIVE);
        // The acknowledgement itself is still captured as configuration, then moves the client
        // side to play.
        in(PacketType.Configuration.Client.CONFIGURATION_END_ACK);
        // A false answer drops an inbound frame.
        assertFalse(in(PacketType.Play.Client.PLAYER_POSITION));
        assertTrue(in(PacketType.Play.Client.CLIENT_TICK_END));
        // Captured as play, it turns the server's later frames back into configuration; the client
        // side follows only after its own acknowledgement.
        out(PacketType.Play.Server.CONFIGURATION_START);
        out(PacketType.Configuration.Server.KEEP_ALIVE);
        in(PacketType.Play.Client.CONFIGURATION_ACK);
        in(PacketType.Configuration.Client.KEEP_ALIVE);
        assertEquals(List.of(
                "CLIENT_CONFIGURATION CLIENT_SETTINGS",
                "SERVER_CONFIGURATION REGISTRY_DATA",
                "SERVER_CONFIGURATION CONFIGURATION_END",
                "SERVER_PACKET KEEP_ALIVE",
                "CLIENT_CONFIGURATION CONFIGURATION_END_ACK",
                "CLIENT_PACKET PLAYER_POSITION",
                "CLIENT_PACKET CLIENT_TICK_END",
                "SERVER_PACKET CONFIGURATION_START",
                "SERVER_CONFIGURATION KEEP_ALIVE",
                "CLIENT_PACKET CONFIGURATION_ACK",
                "CLIENT_CONFIGURATION KEEP_ALIVE"), captured);
        // The consumer gets the whole frame, packet id first.
        assertArrayEquals(ByteBufHelper.copyBytes(frame(PacketType.Configuration.Client.CLIENT_SETTINGS)),
                payloads.getFirst());
    }

    @Test
    void refusesAnUnmodelledClientProtocol() {
        // 47 is not a modelled protocol, so start rejects it with the number in the message.
        handshake(47);
        var refused = assertThrows(IllegalArgumentException.class, connection::start);
        assertEquals("client protocol 47 is not modelled", refused.getMessage());
    }
}
