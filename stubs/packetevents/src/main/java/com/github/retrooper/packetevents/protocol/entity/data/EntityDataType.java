/* Stands in for PacketEvents (not its code): an entity data serializer with its wire codec. */
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** An entity data serializer; network id = line of /registries/entity_data_serializers.txt. */
public final class EntityDataType<T> extends MappedEntry {

    private final PacketWrapper.Codec<T> codec;

    public EntityDataType(ResourceLocation name, int id, PacketWrapper.Codec<T> codec) {
        super(name, id);
        this.codec = codec;
    }

    public T read(PacketWrapper<?> packet) {
        if (codec == null) throw new IllegalStateException("no codec for entity data serializer " + getName());
        return codec.read(packet);
    }

    public void write(PacketWrapper<?> packet, T value) {
        if (codec == null) throw new IllegalStateException("no codec for entity data serializer " + getName());
        codec.write(packet, value);
    }
}
