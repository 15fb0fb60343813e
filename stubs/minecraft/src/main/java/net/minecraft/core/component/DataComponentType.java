/* Stands in for Minecraft (not its code): a kind of item data component. */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A component kind with its data and network forms. */
public interface DataComponentType<T> {
    Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    /**
     * Always has a codec here; Minecraft's transient kinds have none.
     */
    static <T> DataComponentType<T> of(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        return new Simple<>(codec, streamCodec);
    }

    /** Compared by identity, named by its registry key. */
    final class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        public Codec<T> codec() {
            return codec;
        }

        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            return streamCodec;
        }

        @Override
        public String toString() {
            return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
        }
    }
}
