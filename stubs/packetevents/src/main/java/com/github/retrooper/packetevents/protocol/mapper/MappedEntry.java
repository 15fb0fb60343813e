/* Stands in for PacketEvents (not its code): the plain registry entry the registries here are made of. */
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

/** A registry entry with a name and a network id; entries of one kind are equal when their names are. */
public class MappedEntry implements MappedEntity {

    private final ResourceLocation name;
    private final int id;

    public MappedEntry(ResourceLocation name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public ResourceLocation getName() {
        return name;
    }

    /**
     * Version ignored here; PacketEvents ids vary by client version.
     */
    @Override
    public int getId(ClientVersion version) {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && name.equals(((MappedEntry) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
