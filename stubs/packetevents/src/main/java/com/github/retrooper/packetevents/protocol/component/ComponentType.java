/* Stands in for PacketEvents (not its code): a data component type with its wire codec. */
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A data component type; its codec reads and writes one value, with no length prefix. */
public final class ComponentType<T> extends MappedEntry {

    private final PacketWrapper.Codec<T> codec;

    public ComponentType(ResourceLocation name, int id, PacketWrapper.Codec<T> codec) {
        super(name, id);
        this.codec = codec;
    }

    public T read(PacketWrapper<?> packet) {
        return codec().read(packet);
    }

    public void write(PacketWrapper<?> packet, T value) {
        codec().write(packet, value);
    }

    private PacketWrapper.Codec<T> codec() {
        if (codec == null) throw new IllegalStateException("no codec for component " + getName());
        return codec;
    }
}
