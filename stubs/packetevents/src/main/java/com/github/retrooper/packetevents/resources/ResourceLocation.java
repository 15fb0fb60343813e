/* Stands in for PacketEvents (not its code): a namespaced identifier such as "minecraft:stone". */
package com.github.retrooper.packetevents.resources;

import java.util.Objects;

/** A namespaced identifier; equal by value, printed as "namespace:key". */
public final class ResourceLocation {

    private final String namespace;
    private final String key;

    public ResourceLocation(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** Parses "namespace:key"; a bare key is in the minecraft namespace. */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.key = colon < 0 ? location : location.substring(colon + 1);
    }

    public static ResourceLocation minecraft(String key) {
        return new ResourceLocation("minecraft", key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
