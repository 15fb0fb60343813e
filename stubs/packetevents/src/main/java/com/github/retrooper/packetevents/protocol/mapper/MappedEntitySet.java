/* Stands in for PacketEvents (not its code): a holder set, either a tag or an explicit list of entries. */
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

/** Either a tag (entities null) or explicit entries (tag key null). */
public final class MappedEntitySet<T extends MappedEntity> {

    private final ResourceLocation tagKey;
    private final List<T> entities;

    public MappedEntitySet(ResourceLocation tagKey, List<T> entities) {
        this.tagKey = tagKey;
        this.entities = entities;
    }

    /** The wire form: VarInt 0 then a tag identifier, or VarInt n+1 then n entry ids. */
    public static <Z extends MappedEntity> MappedEntitySet<Z> read(PacketWrapper<?> packet, IRegistry<Z> registry) {
        int size = packet.readVarInt() - 1;
        if (size < 0) return new MappedEntitySet<>(packet.readIdentifier(), null);
        List<Z> entities = new java.util.ArrayList<>(size);
        for (int i = 0; i < size; i++) entities.add(packet.readMappedEntity(registry));
        return new MappedEntitySet<>(null, entities);
    }

    public static void write(PacketWrapper<?> packet, MappedEntitySet<?> set) {
        if (set.tagKey != null) {
            packet.writeVarInt(0);
            packet.writeIdentifier(set.tagKey);
            return;
        }
        packet.writeVarInt(set.entities.size() + 1);
        for (MappedEntity entity : set.entities) packet.writeMappedEntity(entity);
    }

    public ResourceLocation getTagKey() {
        return tagKey;
    }

    public List<T> getEntities() {
        return entities;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MappedEntitySet<?> set && java.util.Objects.equals(tagKey, set.tagKey)
            && java.util.Objects.equals(entities, set.entities);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(tagKey, entities);
    }

    @Override
    public String toString() {
        return tagKey != null ? "#" + tagKey : String.valueOf(entities);
    }
}
