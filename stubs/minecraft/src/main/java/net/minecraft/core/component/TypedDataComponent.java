/* Stands in for Minecraft (not its code): a component kind with its value. */
package net.minecraft.core.component;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** One component value. */
public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    /** Network form: the kind's registry id, then the value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, TypedDataComponent<?>> STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> component.write(buffer), buffer -> read(buffer, type(buffer)));

    public <V> DataResult<V> encodeValue(DynamicOps<V> ops) {
        return type.codec().encodeStart(ops, value);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(ByteBufCodecs.registry(buffer, Registries.DATA_COMPONENT_TYPE).getId(type));
        type.streamCodec().encode(buffer, value);
    }

    static DataComponentType<?> type(RegistryFriendlyByteBuf buffer) {
        int id = buffer.readVarInt();
        DataComponentType<?> type = ByteBufCodecs.registry(buffer, Registries.DATA_COMPONENT_TYPE).byId(id);
        if (type == null) throw new IllegalArgumentException("Unknown data component type id " + id);
        return type;
    }

    private static <T> TypedDataComponent<T> read(RegistryFriendlyByteBuf buffer, DataComponentType<T> type) {
        return new TypedDataComponent<>(type, type.streamCodec().decode(buffer));
    }

    @Override
    public String toString() {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type) + "=>" + value;
    }
}
