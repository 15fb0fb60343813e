package ac.epsilon.session;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Taps a client's channel: reads the protocol version from the handshake, follows the connection
 * phases and hands every configuration and play frame, in both directions, to a consumer.
 */
final class Connection {
    /** Receives captured frames; for inbound frames, false drops the frame. */
    @FunctionalInterface
    interface Consumer {
        /**
         * The return value of outbound frames is ignored.
         */
        boolean accept(int protocol, Tape.Kind kind, int id, byte[] payload);
    }

    private final Channel channel;
    private final Consumer consumer;

    /** The client's protocol version, read from the handshake. */
    private int protocol = -1;
    private boolean forwardedByVelocity;
    private Client client;

    /** Current phase of each direction, advanced by the phase-change packets seen on the channel. */
    private ConnectionState incoming = ConnectionState.LOGIN;
    private ConnectionState outgoing = ConnectionState.CONFIGURATION;
    private boolean started;

    Connection(Channel channel, Consumer consumer) {
        this.channel = channel;
        this.consumer = consumer;
        channel.pipeline().addAfter("splitter", "epsilon-handshake", new SimpleChannelInboundHandler<ByteBuf>() {
            @Override
            protected void channelRead0(ChannelHandlerContext context, ByteBuf in) {
                // Duplicate so the frame passes on with its reader index untouched.
                ByteBuf body = in.duplicate();
                // Skip the packet id; the protocol version follows.
                ByteBufHelper.readVarInt(body);
                Connection.this.protocol = ByteBufHelper.readVarInt(body);
                // Only the first frame, the handshake, is read; the handler then leaves.
                context.pipeline().remove(this);
                // Retained because SimpleChannelInboundHandler releases the frame after
                // channelRead0.
                context.fireChannelRead(in.retain());
            }
        });
    }

    /** Notes a login query on Velocity's forwarding channel. */
    void loginQuery(String channel) {
        if (channel.equals("velocity:player_info")) forwardedByVelocity = true;
    }

    boolean forwardedByVelocity() {
        return forwardedByVelocity;
    }

    Channel channel() {
        return channel;
    }

    /** Installs the inbound and outbound taps once the client's protocol is known. */
    void start() {
        if (started || !channel.isOpen()) return;
        client = Client.of(protocol);
        // Frames cannot be mapped to packet types without a modelled client.
        if (client == null)
            throw new IllegalArgumentException("client protocol " + protocol + " is not modelled");
        // With ViaVersion installed, tap before its codecs instead of packetevents' ones.
        String decoder = channel.pipeline().get("via-decoder") != null ? "via-decoder" : PacketEvents.DECODER_NAME;
        String encoder = channel.pipeline().get("via-encoder") != null ? "via-encoder" : PacketEvents.ENCODER_NAME;
        channel.pipeline().addBefore(decoder, "epsilon-inbound", new SimpleChannelInboundHandler<ByteBuf>() {
            @Override
            protected void channelRead0(ChannelHandlerContext context, ByteBuf in) {
                if (capture(PacketSide.CLIENT, in)) context.fireChannelRead(in.retain());
            }
        });
        channel.pipeline().addBefore(encoder, "epsilon-outbound", new MessageToMessageEncoder<ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
                capture(PacketSide.SERVER, in);
                out.add(in.retain());
            }
        });
        started = true;
    }

    /** Follows phase changes and hands configuration and play frames to the consumer; frames of
     * other phases pass. */
    private boolean capture(PacketSide side, ByteBuf frame) {
        int id = ByteBufHelper.readVarInt(frame.duplicate());
        ConnectionState state = side == PacketSide.CLIENT ? incoming : outgoing;
        PacketTypeCommon type = PacketType.getById(side, state, client.pe(), id);
        // The ack is the last login frame and is not captured.
        if (type == PacketType.Login.Client.LOGIN_SUCCESS_ACK) {
            incoming = ConnectionState.CONFIGURATION;
            return true;
        }
        // Phase changes are applied after the type was resolved, so the changing frame is counted
        // in its old phase.
        if (type == PacketType.Configuration.Server.CONFIGURATION_END) outgoing = ConnectionState.PLAY;
        if (type == PacketType.Configuration.Client.CONFIGURATION_END_ACK) incoming = ConnectionState.PLAY;
        if (type == PacketType.Play.Server.CONFIGURATION_START) outgoing = ConnectionState.CONFIGURATION;
        if (type == PacketType.Play.Client.CONFIGURATION_ACK) incoming = ConnectionState.CONFIGURATION;
        if (state != ConnectionState.PLAY && state != ConnectionState.CONFIGURATION) return true;
        final Tape.Kind kind;
        if (state == ConnectionState.CONFIGURATION) {
            kind = side == PacketSide.CLIENT ? Tape.Kind.CLIENT_CONFIGURATION : Tape.Kind.SERVER_CONFIGURATION;
        } else {
            kind = side == PacketSide.CLIENT ? Tape.Kind.CLIENT_PACKET : Tape.Kind.SERVER_PACKET;
        }
        // Copied so the consumer holds no reference to the pooled buffer.
        byte[] payload = new byte[frame.readableBytes()];
        frame.getBytes(frame.readerIndex(), payload);
        return consumer.accept(protocol, kind, id, payload);
    }

    void close() {
        // Checked first since remove throws on a missing handler.
        for (String name : new String[]{"epsilon-handshake", "epsilon-inbound", "epsilon-outbound"}) {
            if (channel.pipeline().get(name) != null) channel.pipeline().remove(name);
        }
    }
}
