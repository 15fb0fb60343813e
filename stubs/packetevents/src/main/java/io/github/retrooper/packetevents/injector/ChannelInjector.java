/* Stands in for PacketEvents (not its code): the stand-in server's entry point, installing PacketEvents on a channel. */
package io.github.retrooper.packetevents.injector;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.UserConnectEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.PacketSide;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SynchronizedRegistriesHandler;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;
import com.github.retrooper.packetevents.wrapper.login.server.WrapperLoginServerLoginSuccess;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entry point for the stand-in server: call {@link #inject(Channel)} once when a connection's channel
 * is initialised, after the server has added its {@code "splitter"} (inbound: strips the VarInt length,
 * passes one frame = VarInt packet id + body) and {@code "prepender"} (outbound: adds the VarInt length).
 * The server loads this class through the packetevents plugin's class loader, e.g.
 * {@code Class.forName("io.github.retrooper.packetevents.injector.ChannelInjector", true, loader)
 * .getMethod("inject", Channel.class)}. No compression, no encryption.
 *
 * <p>The decoder (PacketEvents.DECODER_NAME) follows the inbound phase: handshake to LOGIN or STATUS by
 * its intent, LOGIN_SUCCESS_ACK to CONFIGURATION, CONFIGURATION_END_ACK to PLAY, CONFIGURATION_ACK to
 * CONFIGURATION; it fires UserDisconnectEvent when the channel goes inactive. The encoder
 * (PacketEvents.ENCODER_NAME) fires PacketSendEvent for each outbound frame (VarInt id + body), drops it
 * when cancelled, passes it on otherwise, runs the event's after-send tasks, then applies phase changes:
 * LOGIN_SUCCESS (recording the profile) to CONFIGURATION, CONFIGURATION_END to PLAY, CONFIGURATION_START
 * to CONFIGURATION. It also keeps the registries sent in REGISTRY_DATA as the user's synced registries.
 */
public final class ChannelInjector {

    private ChannelInjector() {
    }

    /** Adds the decoder after "splitter" and the encoder after "prepender", then fires UserConnectEvent. */
    public static User inject(Channel channel) {
        User user = new User(channel);
        channel.pipeline().addAfter("splitter", PacketEvents.DECODER_NAME, new Decoder(user));
        channel.pipeline().addAfter("prepender", PacketEvents.ENCODER_NAME, new Encoder(user));
        PacketEvents.getAPI().getPlayerManager().getUsers().add(user);
        PacketEvents.getAPI().getEventManager().callUserConnect(new UserConnectEvent(user));
        return user;
    }

    private static final class Decoder extends ChannelInboundHandlerAdapter {
        private final User user;

        Decoder(User user) {
            this.user = user;
        }

        @Override
        public void channelRead(ChannelHandlerContext context, Object message) {
            if (!(message instanceof ByteBuf frame)) {
                context.fireChannelRead(message);
                return;
            }
            ByteBuf body = frame.duplicate();
            int id = ByteBufHelper.readVarInt(body);
            ConnectionState state = user.getDecoderState();
            ConnectionState next = state;
            if (state == ConnectionState.HANDSHAKING && id == 0) {
                // Handshake: protocol version, address, port, intent (1 status, 2 login, 3 transfer).
                user.setClientVersion(ClientVersion.getById(ByteBufHelper.readVarInt(body)));
                body.skipBytes(ByteBufHelper.readVarInt(body) + 2);
                next = ByteBufHelper.readVarInt(body) == 1 ? ConnectionState.STATUS : ConnectionState.LOGIN;
                user.setEncoderState(next);
            } else {
                PacketTypeCommon type = PacketType.getById(PacketSide.CLIENT, state, user.getClientVersion(), id);
                if (type == PacketType.Login.Client.LOGIN_SUCCESS_ACK) next = ConnectionState.CONFIGURATION;
                else if (type == PacketType.Configuration.Client.CONFIGURATION_END_ACK) next = ConnectionState.PLAY;
                else if (type == PacketType.Play.Client.CONFIGURATION_ACK) next = ConnectionState.CONFIGURATION;
            }
            // No PacketReceiveEvent is fired for inbound packets, unlike PacketEvents, whose
            // decoder fires one for every packet it reads.
            context.fireChannelRead(frame);
            user.setDecoderState(next);
        }

        @Override
        public void channelInactive(ChannelHandlerContext context) {
            PacketEvents.getAPI().getPlayerManager().getUsers().remove(user);
            PacketEvents.getAPI().getEventManager().callUserDisconnect(new UserDisconnectEvent(user));
            context.fireChannelInactive();
        }
    }

    private static final class Encoder extends ChannelDuplexHandler {
        private final User user;
        /** REGISTRY_DATA packets of the current configuration, merged by registry key. */
        private final Map<ResourceLocation, List<WrapperConfigServerRegistryData.RegistryElement>> registries =
            new LinkedHashMap<>();

        Encoder(User user) {
            this.user = user;
        }

        @Override
        public void write(ChannelHandlerContext context, Object message, ChannelPromise promise) {
            PacketWrapper<?> wrapper = null;
            ByteBuf frame;
            if (message instanceof User.Outgoing outgoing) {
                wrapper = outgoing.wrapper();
                frame = outgoing.content();
            } else if (message instanceof ByteBuf buf) {
                frame = buf;
            } else {
                context.write(message, promise);
                return;
            }
            int start = frame.readerIndex();
            int id = ByteBufHelper.readVarInt(frame);
            ConnectionState state = user.getEncoderState();
            ServerVersion server = PacketEvents.getAPI().getServerManager().getVersion();
            PacketTypeCommon type = PacketType.getById(PacketSide.SERVER, state, user.getClientVersion(), id);
            noteBeforeSend(type, frame.duplicate(), server);
            PacketSendEvent event = new PacketSendEvent(user, type, state, server, frame, wrapper);
            try {
                PacketEvents.getAPI().getEventManager().callPacketSend(event);
            } finally {
                frame.readerIndex(start);
            }
            if (event.isCancelled()) {
                frame.release();
                promise.trySuccess();
            } else {
                context.write(frame, promise);
            }
            for (Runnable task : event.getTasksAfterSend()) task.run();
            if (!event.isCancelled()) changePhase(type);
        }

        /** Records what listeners may ask about the frame before it is sent: profile, entity id, registries. */
        private void noteBeforeSend(PacketTypeCommon type, ByteBuf body, ServerVersion server) {
            if (type == PacketType.Login.Server.LOGIN_SUCCESS) {
                user.setProfile(read(new WrapperLoginServerLoginSuccess((UserProfile) null), body, server).getUserProfile());
            } else if (type == PacketType.Play.Server.JOIN_GAME) {
                user.setEntityId(body.readInt());
            } else if (type == PacketType.Configuration.Server.REGISTRY_DATA) {
                var packet = read(new WrapperConfigServerRegistryData(null, List.of()), body, server);
                registries.computeIfAbsent(packet.getRegistryKey(), key -> new ArrayList<>()).addAll(packet.getElements());
            } else if (type == PacketType.Configuration.Server.CONFIGURATION_END && !registries.isEmpty()) {
                Map<ResourceLocation, IRegistry<?>> built = new HashMap<>();
                registries.forEach((key, elements) -> {
                    var entry = SynchronizedRegistriesHandler.getRegistryEntry(key);
                    if (entry != null) {
                        built.put(key, entry.createFromElements(elements, new WrapperConfigServerRegistryData(key, elements)));
                    }
                });
                user.setRegistries(built);
                registries.clear();
            }
        }

        private <W extends PacketWrapper<?>> W read(W wrapper, ByteBuf body, ServerVersion server) {
            wrapper.setBuffer(body);
            wrapper.setServerVersion(server);
            wrapper.setClientVersion(user.getClientVersion());
            wrapper.read();
            return wrapper;
        }

        private void changePhase(PacketTypeCommon type) {
            if (type == PacketType.Login.Server.LOGIN_SUCCESS || type == PacketType.Play.Server.CONFIGURATION_START) {
                user.setEncoderState(ConnectionState.CONFIGURATION);
            } else if (type == PacketType.Configuration.Server.CONFIGURATION_END) {
                user.setEncoderState(ConnectionState.PLAY);
            }
        }
    }
}
