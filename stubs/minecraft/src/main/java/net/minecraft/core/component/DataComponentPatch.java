/* Stands in for Minecraft (not its code): changes to an item's default components. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Added or replaced values, and removed kinds (an empty Optional). */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /**
     * Data form: a map from kind name to value; a removal is written {@code "!name": {}}.
     */
    public static final Codec<DataComponentPatch> CODEC = Codec.of((ops, patch) -> {
        Map<String, Object> out = new LinkedHashMap<>();
        patch.changes.forEach((type, value) -> {
            String name = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (value.isPresent()) out.put(name, write(ops, type, value.get()));
            else out.put("!" + name, Map.of());
        });
        return out;
    }, (ops, plain) -> {
        Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        Codec.map(plain).forEach((name, value) -> {
            boolean removed = name.startsWith("!");
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(
                    Identifier.parse(removed ? name.substring(1) : name));
            if (type == null) throw new IllegalArgumentException("Unknown data component type: " + name);
            changes.put(type, removed ? Optional.empty() : Optional.of(type.codec().read(ops, value)));
        });
        return new DataComponentPatch(changes);
    });
    /** Network form: counts of added and removed kinds, the added (id, value) pairs, the removed ids. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = streamCodec(false);
    /** As {@link #STREAM_CODEC}, each value prefixed by its length, as clients send them. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> DELIMITED_STREAM_CODEC = streamCodec(true);

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        // Copies the given map into an unmodifiable one, where Minecraft's patch keeps the map it
        // is given.
        this.changes = changes.isEmpty() ? Map.of() : java.util.Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    @SuppressWarnings("unchecked")
    private static <T> Object write(com.mojang.serialization.DynamicOps<?> ops, DataComponentType<T> type, Object value) {
        return type.codec().write(ops, (T) value);
    }

    /** The change for a kind: null if untouched, empty if removed. */
    public Optional<?> get(DataComponentType<?> type) {
        return changes.get(type);
    }

    public Map<DataComponentType<?>, Optional<?>> changes() {
        return changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    public SplitResult split() {
        DataComponentMap.Builder added = DataComponentMap.builder();
        Set<DataComponentType<?>> removed = new LinkedHashSet<>();
        changes.forEach((type, value) -> {
            if (value.isPresent()) set(added, type, value.get());
            else removed.add(type);
        });
        return new SplitResult(added.build(), Set.copyOf(removed));
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> streamCodec(boolean delimited) {
        return StreamCodec.of((buffer, patch) -> {
            var types = ByteBufCodecs.registry(buffer, Registries.DATA_COMPONENT_TYPE);
            long added = patch.changes.values().stream().filter(Optional::isPresent).count();
            buffer.writeVarInt((int) added);
            buffer.writeVarInt(patch.changes.size() - (int) added);
            patch.changes.forEach((type, value) -> {
                if (value.isEmpty()) return;
                buffer.writeVarInt(types.getId(type));
                if (!delimited) {
                    ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(buffer, value.get());
                    return;
                }
                RegistryFriendlyByteBuf body = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), buffer.registryAccess());
                try {
                    ((StreamCodec<? super RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(body, value.get());
                    buffer.writeVarInt(body.readableBytes());
                    buffer.writeBytes(body);
                } finally {
                    body.release();
                }
            });
            patch.changes.forEach((type, value) -> {
                if (value.isEmpty()) buffer.writeVarInt(types.getId(type));
            });
        }, buffer -> {
            int added = buffer.readVarInt();
            int removed = buffer.readVarInt();
            if (added < 0 || removed < 0) throw new IllegalArgumentException("bad component counts");
            Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
            for (int i = 0; i < added; i++) {
                DataComponentType<?> type = TypedDataComponent.type(buffer);
                Object value;
                if (delimited) {
                    int length = buffer.readVarInt();
                    RegistryFriendlyByteBuf body = new RegistryFriendlyByteBuf(buffer.readSlice(length), buffer.registryAccess());
                    value = type.streamCodec().decode(body);
                    if (body.isReadable()) throw new IllegalArgumentException("component " + type + " has trailing bytes");
                } else {
                    value = type.streamCodec().decode(buffer);
                }
                changes.put(type, Optional.of(value));
            }
            for (int i = 0; i < removed; i++) changes.put(TypedDataComponent.type(buffer), Optional.empty());
            return new DataComponentPatch(changes);
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && changes.equals(patch.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        // Minecraft instead prints the changes in braces, as type=>value for each addition and
        // !type for each removal, with no class name.
        return "DataComponentPatch" + changes;
    }

    /** The values a patch adds and the kinds it removes. */
    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {
    }
}
