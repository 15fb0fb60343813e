/* Stands in for Minecraft (not its code): the entries of one data registry, sent during configuration. */
package net.minecraft.network.protocol.configuration;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;

/**
 * Network form: the registry identifier, then a counted list of (entry identifier, present flag,
 * network NBT of the data when present).
 */
public record ClientboundRegistryDataPacket(ResourceKey<? extends Registry<?>> registry,
                                            List<RegistrySynchronization.PackedRegistryEntry> entries) {
    private static final StreamCodec<FriendlyByteBuf, RegistrySynchronization.PackedRegistryEntry> ENTRY = StreamCodec.of(
            (buffer, entry) -> {
                buffer.writeIdentifier(entry.id());
                buffer.writeOptional(entry.data(), FriendlyByteBuf::writeNbt);
            }, buffer -> new RegistrySynchronization.PackedRegistryEntry(buffer.readIdentifier(),
                    buffer.readOptional(FriendlyByteBuf::readNbtTag)));
    public static final StreamCodec<FriendlyByteBuf, ClientboundRegistryDataPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeIdentifier(packet.registry.identifier());
                ByteBufCodecs.<FriendlyByteBuf, RegistrySynchronization.PackedRegistryEntry>list(ENTRY).encode(buffer, packet.entries);
            }, buffer -> new ClientboundRegistryDataPacket(ResourceKey.createRegistryKey(buffer.readIdentifier()),
                    ByteBufCodecs.<FriendlyByteBuf, RegistrySynchronization.PackedRegistryEntry>list(ENTRY).decode(buffer)));
}
