/* Stands in for PacketEvents (not its code): one connection, its phases, profile and synced registries. */
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;
import io.netty.channel.Channel;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection: its netty channel, client version, the phase of each direction, the profile sent at
 * login success, the entity id sent at join, and the registries the server synchronised to it.
 */
public final class User implements IRegistryHolder {

    private final Channel channel;
    private volatile ClientVersion clientVersion = ClientVersion.V_26_1;
    private volatile ConnectionState decoderState = ConnectionState.HANDSHAKING;
    private volatile ConnectionState encoderState = ConnectionState.HANDSHAKING;
    private volatile UserProfile profile = new UserProfile(null, null);
    private volatile int entityId = -1;
    private final Map<ResourceLocation, IRegistry<?>> registries = new ConcurrentHashMap<>();

    public User(Channel channel) {
        this.channel = channel;
    }

    public Object getChannel() {
        return channel;
    }

    public String getName() {
        return profile.getName();
    }

    public UUID getUUID() {
        return profile.getUUID();
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public ConnectionState getDecoderState() {
        return decoderState;
    }

    public void setDecoderState(ConnectionState decoderState) {
        this.decoderState = decoderState;
    }

    public ConnectionState getEncoderState() {
        return encoderState;
    }

    public void setEncoderState(ConnectionState encoderState) {
        this.encoderState = encoderState;
    }

    /** Replaces the synchronised registries, as built at the end of configuration. */
    public void setRegistries(Map<ResourceLocation, IRegistry<?>> synced) {
        registries.clear();
        registries.putAll(synced);
    }

    @Override
    public IRegistry<?> getRegistry(ResourceLocation key, ClientVersion version) {
        return registries.get(key);
    }

    /**
     * Encodes the wrapper for this connection (packet id in the encoder's phase and the client's version,
     * then its fields) and writes it from the pipeline's tail, so it passes the encoder and its send event;
     * on the channel's event loop this all happens before the call returns.
     */
    public void sendPacket(PacketWrapper<?> wrapper) {
        wrapper.setClientVersion(clientVersion);
        wrapper.setServerVersion(PacketEvents.getAPI().getServerManager().getVersion());
        wrapper.setRegistryHolder(this);
        channel.writeAndFlush(new Outgoing(wrapper.encode(encoderState), wrapper));
    }

    public void closeConnection() {
        channel.close();
    }

    /** A frame written by {@link #sendPacket}, carrying the wrapper it came from to the encoder. */
    public static final class Outgoing extends DefaultByteBufHolder {

        private final PacketWrapper<?> wrapper;

        Outgoing(ByteBuf frame, PacketWrapper<?> wrapper) {
            super(frame);
            this.wrapper = wrapper;
        }

        public PacketWrapper<?> wrapper() {
            return wrapper;
        }
    }

    @Override
    public String toString() {
        return "User[" + profile.getName() + ", " + channel + "]";
    }
}
