/* Stands in for the Paper server (not Paper's code): one connection's login, configuration and play traffic. */
package standin.server;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.KnownPack;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData.RegistryElement;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerSelectKnownPacks;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerUpdateEnabledFeatures;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerLoginSuccess;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import io.github.retrooper.packetevents.injector.ChannelInjector;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.AttributeKey;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The game's side of one connection, last in the pipeline after PacketEvents' decoder: handshake, offline
 * login, configuration, then play packets handed to the main thread. Runs on the channel's event loop.
 */
final class Link extends ChannelInboundHandlerAdapter {

    /** What Floodgate marks a verified Bedrock connection with. */
    private static final AttributeKey<Object> FLOODGATE = AttributeKey.valueOf("floodgate-player");
    /** A handshake address ending with this comes through the Floodgate stand-in. */
    private static final String BEDROCK = "\0floodgate";

    private final Game game;
    final Channel channel;
    final User user;
    private String name;
    private UUID id;
    /** Set by the main thread at join. */
    volatile ServerPlayer player;

    private Link(Game game, Channel channel, User user) {
        this.game = game;
        this.channel = channel;
        this.user = user;
    }

    /** Accepts connections on the loopback port: length framing, then PacketEvents, then a Link. */
    static Channel listen(Game game, EventLoopGroup group, int port) {
        return new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast("splitter", new ProtobufVarint32FrameDecoder())
                                .addLast("prepender", new ProtobufVarint32LengthFieldPrepender());
                        User user = ChannelInjector.inject(channel);
                        channel.pipeline().addLast("game", new Link(game, channel, user));
                    }
                }).bind("127.0.0.1", port).syncUninterruptibly().channel();
    }

    /** Sends a packet from any thread, through PacketEvents so that its send event fires. */
    void send(PacketWrapper<?> packet) {
        if (channel.isActive()) user.sendPacket(packet);
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        ByteBuf frame = (ByteBuf) message;
        try {
            int packetId = ByteBufHelper.readVarInt(frame);
            // PacketEvents' decoder moves to the next phase only after this handler returns.
            ConnectionState state = user.getDecoderState();
            PacketTypeCommon type = PacketType.getById(PacketSide.CLIENT, state, user.getClientVersion(), packetId);
            PacketWrapper<?> in = PacketWrapper.createUniversalPacketWrapper(frame, ServerVersion.V_26_1);
            switch (state) {
                case HANDSHAKING -> handshake(in);
                case LOGIN -> login(type, in);
                case CONFIGURATION -> configuration(type);
                case PLAY -> play(type, in);
                default -> channel.close();
            }
        } finally {
            frame.release();
        }
    }

    private void handshake(PacketWrapper<?> in) {
        in.readVarInt();
        String address = in.readString();
        in.readShort();
        // Any protocol is let in, as behind a protocol translator; status requests are not served.
        if (in.readVarInt() == 1) channel.close();
        else if (address.endsWith(BEDROCK)) channel.attr(FLOODGATE).set(address.replace(BEDROCK, ""));
    }

    private void login(PacketTypeCommon type, PacketWrapper<?> in) {
        if (type == PacketType.Login.Client.LOGIN_START) {
            name = in.readString();
            // A name that is already online refuses the new login, whereas vanilla and Paper
            // disconnect the player already online and let the new login through.
            String refusal = !name.matches("\\w{1,16}") ? "Invalid name" : game.server.getPlayerExact(name) != null
                    ? "Already online" : null;
            if (refusal != null) {
                send(new Packet(PacketType.Login.Server.DISCONNECT, out -> out.writeString("{\"text\":\"" + refusal + "\"}")));
                channel.close();
                return;
            }
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // Login success follows login start directly, with no encryption, session
            // authentication or compression set up first, as an online-mode Paper server would do.
            send(new WrapperLoginServerLoginSuccess(new UserProfile(id, name)));
        } else if (type == PacketType.Login.Client.LOGIN_SUCCESS_ACK) {
            send(new WrapperConfigServerUpdateEnabledFeatures(Set.of(ResourceLocation.minecraft("vanilla"))));
            send(new WrapperConfigServerSelectKnownPacks(List.of(new KnownPack("minecraft", "core", "26.1"))));
        }
    }

    private void configuration(PacketTypeCommon type) {
        if (type == PacketType.Configuration.Client.SELECT_KNOWN_PACKS) {
            // Only these two registries are sent, whereas vanilla sends every registry that the
            // client synchronises.
            registries().forEach((key, elements) ->
                    send(new WrapperConfigServerRegistryData(ResourceLocation.minecraft(key), elements)));
            send(new Packet(PacketType.Configuration.Server.CONFIGURATION_END, out -> { }));
        } else if (type == PacketType.Configuration.Client.CONFIGURATION_END_ACK) {
            game.server.later(() -> game.join(this, name, id));
        }
    }

    /**
     * The registries sent in configuration: the overworld's dimension type in full, and its plains biome
     * by name (the client has it from the core pack it selected).
     */
    private static Map<String, List<RegistryElement>> registries() {
        Map<String, Object> overworld = new LinkedHashMap<>();
        overworld.put("has_skylight", true);
        overworld.put("has_ceiling", false);
        overworld.put("coordinate_scale", 1.0);
        overworld.put("min_y", -64);
        overworld.put("height", 384);
        overworld.put("logical_height", 384);
        overworld.put("infiniburn", "#minecraft:infiniburn_overworld");
        overworld.put("ambient_light", 0.0f);
        overworld.put("monster_spawn_light_level", 0);
        overworld.put("monster_spawn_block_light_limit", 0);
        Map<String, List<RegistryElement>> registries = new LinkedHashMap<>();
        registries.put("dimension_type", List.of(new RegistryElement(ResourceLocation.minecraft("overworld"), overworld)));
        registries.put("worldgen/biome", List.of(new RegistryElement(ResourceLocation.minecraft("plains"), null)));
        return registries;
    }

    private void play(PacketTypeCommon type, PacketWrapper<?> in) {
        ServerPlayer player = this.player;
        if (player == null) return;
        if (WrapperPlayClientPlayerFlying.isFlying(type)) {
            boolean both = type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
            var moved = Packet.read(new WrapperPlayClientPlayerFlying(both || type == PacketType.Play.Client.PLAYER_POSITION,
                    both || type == PacketType.Play.Client.PLAYER_ROTATION, false, new Location(0, 0, 0, 0, 0)),
                    (ByteBuf) in.getBuffer());
            game.server.later(() -> game.moved(player, moved));
        } else if (type == PacketType.Play.Client.CHAT_COMMAND_UNSIGNED || type == PacketType.Play.Client.CHAT_COMMAND) {
            String command = in.readString();
            game.server.later(() -> {
                StandInServer.LOG.info(player.name + " issued server command: /" + command);
                game.server.dispatch(player.bukkit, command);
            });
        } else if (type == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            int slot = in.readShort();
            if (slot >= 0 && slot < 9) game.server.later(() -> player.selected = slot);
        } else if (type == PacketType.Play.Client.USE_ITEM) {
            in.readVarInt();
            int sequence = in.readVarInt();
            game.server.later(() -> game.use(player, sequence));
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        game.server.later(() -> game.leave(this));
        context.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        StandInServer.LOG.log(Level.WARNING, "closing " + (name == null ? channel.remoteAddress() : name), cause);
        channel.close();
    }
}
