/* Stands in for Minecraft (not its code): a data format that also knows the registries values refer to. */
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

/** Delegates conversion to another format and carries the registries for holder references. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookups;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookups) {
        this.delegate = delegate;
        this.lookups = lookups;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookups) {
        return new RegistryOps<>(delegate, lookups);
    }

    public HolderLookup.Provider lookups() {
        return lookups;
    }

    /** The registries of an ops object; values naming registry entries cannot be read without them. */
    public static HolderLookup.Provider lookups(DynamicOps<?> ops) {
        if (ops instanceof RegistryOps<?> registryOps) return registryOps.lookups;
        throw new IllegalStateException("registry references need registry-aware ops");
    }

    public T create(Object plain) {
        return delegate.create(plain);
    }

    public Object plain(T value) {
        return delegate.plain(value);
    }
}
