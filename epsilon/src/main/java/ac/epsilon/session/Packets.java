/*
 * Decodes and encodes the packet bodies of tape records with PacketEvents, under a session's
 * Profile. type maps a record's packet id to a PacketEvents type by phase and direction. read
 * copies the payload, skips the leading packet-id varint, sets the versions and optional
 * registries, and decodes into a wrapper supplied by the caller. join and respawn build such
 * wrappers for the two registry-dependent packets. clientBody returns the serverbound body, either
 * verbatim or re-encoded.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionTypeRef;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;

import java.util.List;

/** Shared packet-body encode/decode helpers used across {@code ac.epsilon.session}. */
final class Packets {

    static final ResourceLocation EMPTY_KEY = new ResourceLocation("minecraft:empty");

    private Packets() {}

    /** PacketEvents' type for a tape record, in the protocol its id is next to. */
    static PacketTypeCommon type(Profile profile, Tape.Record record) {
        // Records without a packet yield null, so callers must handle a null type.
        if (!record.hasPacket()) return null;
        int id = record.packetId();
        // Client ids resolve through the client's protocol. Server ids resolve through
        // serverPackets, which is the client's packet version under CLIENT encoding and the server
        // version otherwise.
        if (record.kind().configuration()) return record.kind().client()
                ? PacketType.Configuration.Client.getById(profile.client().pe(), id)
                : PacketType.Configuration.Server.getById(profile.serverPackets().toClientVersion(), id);
        return record.kind() == Tape.Kind.CLIENT_PACKET
                ? PacketType.Play.Client.getById(profile.client().pe(), id)
                : PacketType.Play.Server.getById(profile.serverPackets().toClientVersion(), id);
    }

    /** Decodes a tape record's packet. */
    static <T extends PacketWrapper<T>> T read(T wrapper, Profile profile, Tape.Record record) {
        return read(wrapper, profile, record, null);
    }

    /** Decodes a join packet against a registry snapshot. */
    static WrapperPlayServerJoinGame join(Profile profile, Tape.Record record, IRegistryHolder registries) {
        // The constructor arguments only give read a wrapper to decode into.
        return read(new WrapperPlayServerJoinGame(0, false, null, null, List.of(), null,
                (DimensionTypeRef) null, null, "", 0L, 0, 0, 0, false, false, false, false,
                false, null, null, 0, false), profile, record, registries);
    }

    /** Decodes a respawn packet against a registry snapshot. */
    static WrapperPlayServerRespawn respawn(Profile profile, Tape.Record record, IRegistryHolder registries) {
        return read(new WrapperPlayServerRespawn((DimensionTypeRef) null, null,
                null, 0L, null, null, false, false, (byte) 0, null, null, 0), profile, record, registries);
    }

    /** Decodes a tape record's packet against a registry snapshot. */
    static <T extends PacketWrapper<T>> T read(T wrapper, Profile profile, Tape.Record record,
                                               IRegistryHolder registries) {
        // Works on a copy so that releasing the buffer in finally frees only this buffer, never
        // the record's payload.
        var buf = UnpooledByteBufAllocationHelper.copiedBuffer(record.payload());
        try {
            // Skips the packet-id varint so that read starts at the body.
            ByteBufHelper.readVarInt(buf);
            wrapper.setBuffer(buf);
            wrapper.setClientVersion(profile.client().pe());
            // Client-sent records decode under the client's packet version and server-sent records
            // under serverPackets, so each body is read in the protocol its sender used.
            wrapper.setServerVersion(record.kind().client() ? profile.client().packetVersion()
                    : profile.serverPackets());
            if (registries != null) wrapper.setRegistryHolder(registries);
            wrapper.read();
            return wrapper;
        } finally {
            ByteBufHelper.release(buf);
        }
    }

    /** The serverbound body for {@code wrapper}. */
    static <T extends PacketWrapper<T>> byte[] clientBody(T wrapper, Profile profile, Tape.Record record) {
        // When both sides use the same packet version, the recorded bytes after the id varint are
        // returned unchanged. Otherwise the wrapper's fields are written into a new buffer under
        // the client's packet version.
        var buf = profile.serverPackets() == profile.client().packetVersion()
                ? UnpooledByteBufAllocationHelper.copiedBuffer(record.payload())
                : UnpooledByteBufAllocationHelper.buffer();
        try {
            if (profile.serverPackets() == profile.client().packetVersion()) {
                ByteBufHelper.readVarInt(buf);
            } else {
                wrapper.setBuffer(buf);
                wrapper.setServerVersion(profile.client().packetVersion());
                wrapper.setClientVersion(profile.client().pe());
                wrapper.write();
            }
            // In the copied case this holds only the body, because the id varint was read past
            // above.
            return ByteBufHelper.copyBytes(buf);
        } finally {
            ByteBufHelper.release(buf);
        }
    }
}
