/* Stands in for Minecraft (not its code): the tags of registries, sent as id lists. */
package net.minecraft.network.protocol.common;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagNetworkSerialization;

/** Network form: a counted map of registry identifier to that registry's tag payload. */
public class ClientboundUpdateTagsPacket {
    public static final StreamCodec<FriendlyByteBuf, ClientboundUpdateTagsPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeMap(packet.tags, (out, key) -> out.writeIdentifier(key.identifier()),
                    (out, payload) -> payload.write(out)),
            buffer -> new ClientboundUpdateTagsPacket(buffer.readMap(
                    in -> ResourceKey.<Object>createRegistryKey(in.readIdentifier()), TagNetworkSerialization.NetworkPayload::read)));
    private final Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags;

    public ClientboundUpdateTagsPacket(Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> tags) {
        this.tags = tags;
    }

    public Map<ResourceKey<? extends Registry<?>>, TagNetworkSerialization.NetworkPayload> getTags() {
        return tags;
    }
}
