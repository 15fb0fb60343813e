/* Stands in for the Minecraft client (not its code): a bot that connects as a vanilla 26.1 client. */
package standin.bot;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Connects to a server on the loopback interface and plays as a vanilla 26.1 client: handshake, offline
 * login and configuration on the network thread, then play on its own thread ({@link Play}), driven by
 * commands on standard input. Options: {@code --name}, {@code --port}, {@code --protocol <n>} (announce
 * another protocol), {@code --bedrock} (join through the Floodgate stand-in), {@code --frames} (a line per
 * received bundle).
 */
public final class Bot extends ChannelInboundHandlerAdapter {

    /** A received play packet: its type (null when the stand-in's table does not know it) and body. */
    record Frame(PacketTypeCommon type, byte[] body) {
    }

    /** Marks the connection's end in the inbox. */
    static final Object CLOSED = new Object();

    private final String name;
    private final boolean frames;
    /** Play packets for the play thread: a list per bundle, or per packet outside bundles. */
    final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
    private Channel channel;
    /** The phase of each direction; the outgoing one is read by the play thread too. */
    private ConnectionState in = ConnectionState.LOGIN;
    private volatile ConnectionState out = ConnectionState.LOGIN;
    private List<Frame> bundle;

    private Bot(String name, boolean frames) {
        this.name = name;
        this.frames = frames;
    }

    public static void main(String[] args) throws Exception {
        String name = "Bot";
        int port = 25565;
        int protocol = ClientVersion.V_26_1.getProtocolVersion();
        boolean bedrock = false, frames = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--name" -> name = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--protocol" -> protocol = Integer.parseInt(args[++i]);
                case "--bedrock" -> bedrock = true;
                case "--frames" -> frames = true;
                default -> {
                    System.err.println("usage: bot [--name <name>] [--port <port>] [--protocol <n>] [--bedrock] [--frames]");
                    System.exit(2);
                }
            }
        }
        Bot bot = new Bot(name, frames);
        EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        try {
            bot.channel = new Bootstrap().group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline().addLast("splitter", new ProtobufVarint32FrameDecoder())
                                    .addLast("prepender", new ProtobufVarint32LengthFieldPrepender()).addLast("bot", bot);
                        }
                    }).connect("127.0.0.1", port).syncUninterruptibly().channel();
            bot.login(protocol, port, bedrock);
            new Play(bot).run();
        } finally {
            group.shutdownGracefully().syncUninterruptibly();
        }
    }

    /** Handshake (with the Floodgate marker for a Bedrock player) and login start, on the network thread. */
    private void login(int protocol, int port, boolean bedrock) {
        channel.eventLoop().execute(() -> {
            ByteBuf handshake = Unpooled.buffer();
            PacketWrapper<?> frame = PacketWrapper.createUniversalPacketWrapper(handshake, ServerVersion.V_26_1);
            frame.writeVarInt(0);
            frame.writeVarInt(protocol);
            frame.writeString(bedrock ? "127.0.0.1\0floodgate" : "127.0.0.1");
            frame.writeShort(port);
            frame.writeVarInt(2);
            channel.write(handshake);
            send(new Packet(PacketType.Login.Client.LOGIN_START, packet -> {
                packet.writeString(name);
                packet.writeUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
            }));
            channel.flush();
        });
    }

    /** Writes a packet in the current outgoing phase; {@link #flush()} sends what was written. */
    void send(PacketWrapper<?> packet) {
        packet.setClientVersion(ClientVersion.V_26_1);
        packet.setServerVersion(ServerVersion.V_26_1);
        channel.write(packet.encode(out));
    }

    void flush() {
        channel.flush();
    }

    void close() {
        channel.close().syncUninterruptibly();
    }

    static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        ByteBuf frame = (ByteBuf) message;
        try {
            int id = ByteBufHelper.readVarInt(frame);
            PacketTypeCommon type = PacketType.getById(PacketSide.SERVER, in, ClientVersion.V_26_1, id);
            byte[] body = ByteBufHelper.copyBytes(frame);
            switch (in) {
                case LOGIN -> login(type, body);
                case CONFIGURATION -> configuration(type, body);
                default -> play(type, body);
            }
            flush();
        } finally {
            frame.release();
        }
    }

    private void login(PacketTypeCommon type, byte[] body) {
        if (type == PacketType.Login.Server.LOGIN_SUCCESS) {
            send(new Packet(PacketType.Login.Client.LOGIN_SUCCESS_ACK, packet -> { }));
            in = out = ConnectionState.CONFIGURATION;
            // A vanilla client opens configuration with its brand, then its settings.
            send(new Packet(PacketType.Configuration.Client.PLUGIN_MESSAGE, packet -> {
                packet.writeString("minecraft:brand");
                packet.writeString("vanilla");
            }));
            send(new Packet(PacketType.Configuration.Client.CLIENT_SETTINGS, packet -> {
                packet.writeString("en_us");
                packet.writeByte(8);
                packet.writeVarInt(0);
                packet.writeBoolean(true);
                packet.writeByte(0x7F);
                packet.writeVarInt(1);
                packet.writeBoolean(false);
                packet.writeBoolean(true);
                packet.writeVarInt(0);
            }));
        } else if (type == PacketType.Login.Server.DISCONNECT) {
            print("disconnected: " + Packet.in(body).readString());
        } else {
            // Any other login packet, such as compression or encryption setup, ends the connection
            // here, whereas the vanilla client applies it and continues the login.
            print("unsupported login packet " + type + "; closing");
            channel.close();
        }
    }

    private void configuration(PacketTypeCommon type, byte[] body) {
        // Configuration packets other than the ones handled below, registry data included, are
        // ignored here, while the vanilla client applies them.
        if (type == PacketType.Configuration.Server.SELECT_KNOWN_PACKS) {
            var offer = Packet.read(new WrapperConfigServerSelectKnownPacks(List.of()), body);
            // The server's offer is echoed back whole as the known packs, whereas the vanilla
            // client answers with only those offered packs it actually has.
            send(new WrapperConfigClientSelectKnownPacks(offer.getKnownPacks()));
        } else if (type == PacketType.Configuration.Server.KEEP_ALIVE) {
            send(new WrapperConfigClientKeepAlive(Packet.in(body).readLong()));
        } else if (type == PacketType.Configuration.Server.PING) {
            send(new WrapperPlayClientPong(Packet.in(body).readInt()));
        } else if (type == PacketType.Configuration.Server.CONFIGURATION_END) {
            send(new Packet(PacketType.Configuration.Client.CONFIGURATION_END_ACK, packet -> { }));
            in = out = ConnectionState.PLAY;
        } else if (type == PacketType.Configuration.Server.DISCONNECT) {
            print("disconnected: " + plain(Packet.in(body).readComponent()));
        }
    }

    /** Groups play packets by bundle; a bundle reaches the play thread whole, once it closes. */
    private void play(PacketTypeCommon type, byte[] body) {
        if (type == PacketType.Play.Server.BUNDLE) {
            if (bundle == null) {
                bundle = new ArrayList<>();
                return;
            }
            if (frames) print("[frames] " + describe(bundle));
            inbox.add(bundle);
            bundle = null;
        } else if (bundle != null) {
            bundle.add(new Frame(type, body));
        } else {
            if (frames) print("[frames] outside a bundle: " + type);
            inbox.add(List.of(new Frame(type, body)));
        }
    }

    /** The bundle's packets, the ping's id with it; long bundles are cut short. */
    private static String describe(List<Frame> bundle) {
        List<String> types = bundle.stream().limit(8).map(frame -> frame.type() == PacketType.Play.Server.PING
                ? "PING " + Packet.in(frame.body()).readInt() : String.valueOf(frame.type())).toList();
        return "bundle of " + bundle.size() + ": " + String.join(", ", types) + (bundle.size() > 8 ? ", ..." : "");
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        if (bundle != null) print("connection closed inside a bundle of " + bundle.size());
        inbox.add(CLOSED);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        print("network error: " + cause);
        context.close();
    }
}
