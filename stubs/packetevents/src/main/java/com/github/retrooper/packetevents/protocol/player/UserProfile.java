/* Stands in for PacketEvents (not its code): a player's game profile. */
package com.github.retrooper.packetevents.protocol.player;

import java.util.List;
import java.util.UUID;

/** A game profile: id, name and signed properties such as textures. */
public record UserProfile(UUID uuid, String name, List<Property> properties) {

    public UserProfile(UUID uuid, String name) {
        this(uuid, name, List.of());
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** A profile property; the signature is null when unsigned. */
    public record Property(String name, String value, String signature) {
    }
}
