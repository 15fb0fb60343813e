/* Stands in for PacketEvents (not its code): player list updates. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import lombok.Getter;
import net.kyori.adventure.text.Component;

/**
 * The actions as a one-byte bit set (bit = ordinal), a VarInt count of entries, then each entry's profile
 * UUID followed by the fields of each action, in action order.
 */
@Getter
public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private EnumSet<Action> actions;
    private List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        super(PacketType.Play.Server.PLAYER_INFO_UPDATE);
        this.actions = actions;
        this.entries = entries;
    }

    @Override
    public void read() {
        int bits = readUnsignedByte();
        actions = EnumSet.noneOf(Action.class);
        for (Action action : Action.values()) if ((bits & 1 << action.ordinal()) != 0) actions.add(action);
        entries = readList(packet -> {
            PlayerInfo info = new PlayerInfo(packet.readUUID());
            for (Action action : actions) action.read(packet, info);
            return info;
        });
    }

    @Override
    public void write() {
        int bits = 0;
        for (Action action : actions) bits |= 1 << action.ordinal();
        writeByte(bits);
        writeList(entries, (packet, info) -> {
            packet.writeUUID(info.profileId);
            for (Action action : actions) action.write(packet, info);
        });
    }

    /** The actions in bit order; each reads and writes its fields of an entry. */
    public enum Action {
        /** Name and properties (name, value, optional signature each). */
        ADD_PLAYER,
        /** An optional chat session: session UUID, key expiry (long), key and key signature (byte arrays). */
        INITIALIZE_CHAT,
        /** A VarInt game mode. */
        UPDATE_GAME_MODE,
        /** Whether listed. */
        UPDATE_LISTED,
        /** A VarInt latency in milliseconds. */
        UPDATE_LATENCY,
        /** An optional display name. */
        UPDATE_DISPLAY_NAME,
        /** A VarInt list order. */
        UPDATE_LIST_ORDER,
        /** Whether the hat layer shows. */
        UPDATE_HAT;

        void read(PacketWrapper<?> packet, PlayerInfo info) {
            switch (this) {
                case ADD_PLAYER -> info.gameProfile = new UserProfile(info.profileId, packet.readString(), packet.readList(p ->
                    new UserProfile.Property(p.readString(), p.readString(), p.readOptional(PacketWrapper::readString))));
                case INITIALIZE_CHAT -> info.chatSession = packet.readOptional(p ->
                    new ChatSession(p.readUUID(), p.readLong(), p.readByteArray(), p.readByteArray()));
                case UPDATE_GAME_MODE -> info.gameMode = GameMode.getById(packet.readVarInt());
                case UPDATE_LISTED -> info.listed = packet.readBoolean();
                case UPDATE_LATENCY -> info.latency = packet.readVarInt();
                case UPDATE_DISPLAY_NAME -> info.displayName = packet.readOptional(PacketWrapper::readComponent);
                case UPDATE_LIST_ORDER -> info.listOrder = packet.readVarInt();
                case UPDATE_HAT -> info.showHat = packet.readBoolean();
            }
        }

        void write(PacketWrapper<?> packet, PlayerInfo info) {
            switch (this) {
                case ADD_PLAYER -> {
                    packet.writeString(info.gameProfile.getName());
                    packet.writeList(info.gameProfile.getProperties(), (p, property) -> {
                        p.writeString(property.name());
                        p.writeString(property.value());
                        p.writeOptional(property.signature(), PacketWrapper::writeString);
                    });
                }
                case INITIALIZE_CHAT -> packet.writeOptional(info.chatSession, (p, session) -> {
                    p.writeUUID(session.sessionId());
                    p.writeLong(session.expiresAt());
                    p.writeByteArray(session.publicKey());
                    p.writeByteArray(session.keySignature());
                });
                case UPDATE_GAME_MODE -> packet.writeVarInt(info.gameMode.getId());
                case UPDATE_LISTED -> packet.writeBoolean(info.listed);
                case UPDATE_LATENCY -> packet.writeVarInt(info.latency);
                case UPDATE_DISPLAY_NAME -> packet.writeOptional(info.displayName, PacketWrapper::writeComponent);
                case UPDATE_LIST_ORDER -> packet.writeVarInt(info.listOrder);
                case UPDATE_HAT -> packet.writeBoolean(info.showHat);
            }
        }
    }

    /** A player's chat session key. */
    public record ChatSession(UUID sessionId, long expiresAt, byte[] publicKey, byte[] keySignature) {
    }

    /** One entry; fields outside the packet's actions keep their defaults. */
    @Getter
    @lombok.EqualsAndHashCode
    public static class PlayerInfo {
        private final UUID profileId;
        private UserProfile gameProfile;
        private ChatSession chatSession;
        private GameMode gameMode;
        private boolean listed;
        private int latency;
        private Component displayName;
        private int listOrder;
        private boolean showHat;

        public PlayerInfo(UUID profileId) {
            this.profileId = profileId;
        }

        public PlayerInfo(UUID profileId, UserProfile gameProfile, GameMode gameMode, boolean listed, int latency) {
            this(profileId);
            this.gameProfile = gameProfile;
            this.gameMode = gameMode;
            this.listed = listed;
            this.latency = latency;
        }

        public PlayerInfo(PlayerInfo other) {
            this(other.profileId, other.gameProfile, other.gameMode, other.listed, other.latency);
            this.chatSession = other.chatSession;
            this.displayName = other.displayName;
            this.listOrder = other.listOrder;
            this.showHat = other.showHat;
        }
    }
}
