/* Stands in for Minecraft (not its code): a set of component values. */
package net.minecraft.core.component;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Component values by kind. Maps with the same values are equal, whatever their class. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default int size() {
        return keySet().size();
    }

    default Map<DataComponentType<?>, Object> values() {
        Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        for (DataComponentType<?> type : keySet()) values.put(type, get(type));
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    default Iterator<TypedDataComponent<?>> iterator() {
        return keySet().stream().<TypedDataComponent<?>>map(type -> new TypedDataComponent(type, get(type))).iterator();
    }

    static Builder builder() {
        return new Builder();
    }

    /** Collects values into a map. */
    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            map.forEach(component -> values.put(component.type(), component.value()));
            return this;
        }

        public DataComponentMap build() {
            // Always builds a new Simple map, even with nothing set, where Minecraft hands back
            // its shared EMPTY map.
            return new Simple(Map.copyOf(values));
        }
    }

    /** An immutable map of values. */
    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) map.get(type);
        }

        public Set<DataComponentType<?>> keySet() {
            return map.keySet();
        }

        @Override
        public boolean equals(Object other) {
            // Minecraft's simple map is a record, so it equals only another map of that same
            // class.
            return other instanceof DataComponentMap components && values().equals(components.values());
        }

        @Override
        public int hashCode() {
            return map.hashCode();
        }
    }
}
