/* Stands in for Minecraft (not its code): an item's default components with its own changes applied. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Prototype values overlaid by a patch; a value equal to the prototype's is not kept in the patch. */
public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype, DataComponentPatch patch) {
        this.prototype = prototype;
        this.patch = new LinkedHashMap<>();
        applyPatch(patch);
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = new LinkedHashMap<>(patch);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> change = patch.get(type);
        return change != null ? (T) change.orElse(null) : prototype.get(type);
    }

    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((type, value) -> {
            if (value.isPresent()) keys.add(type);
            else keys.remove(type);
        });
        return keys;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (value == null) {
            remove(type);
        } else if (Objects.equals(prototype.get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (prototype.has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyPatch(DataComponentPatch changes) {
        changes.changes().forEach((type, value) -> {
            if (value.isPresent()) set((DataComponentType) type, value.get());
            else remove(type);
        });
    }

    public DataComponentPatch asPatch() {
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(patch);
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, patch);
    }

    @Override
    public boolean equals(Object other) {
        // Any component map with the same values counts as equal here, while Minecraft's equals
        // needs another PatchedDataComponentMap with an equal prototype and an equal patch.
        return other instanceof DataComponentMap components && values().equals(components.values());
    }

    @Override
    public int hashCode() {
        return values().hashCode();
    }

    @Override
    public String toString() {
        return values().toString();
    }
}
