/* Stands in for Minecraft (not its code): the synched entity value kinds, in the shared id order. */
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Serializers; their network ids follow {@code /registries/entity_data_serializers.txt}. */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = of(ByteBufCodecs.BYTE);
    public static final EntityDataSerializer<Integer> INT = of(ByteBufCodecs.VAR_INT);
    public static final EntityDataSerializer<Long> LONG = of(ByteBufCodecs.VAR_LONG);
    public static final EntityDataSerializer<Float> FLOAT = of(ByteBufCodecs.FLOAT);
    public static final EntityDataSerializer<String> STRING = of(ByteBufCodecs.STRING_UTF8);
    public static final EntityDataSerializer<Component> COMPONENT = of(ComponentSerialization.STREAM_CODEC);
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT =
            of(ByteBufCodecs.<FriendlyByteBuf, Component>optional(ComponentSerialization.STREAM_CODEC));
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = of(ItemStack.OPTIONAL_STREAM_CODEC);
    public static final EntityDataSerializer<Boolean> BOOLEAN = of(ByteBufCodecs.BOOL);
    public static final EntityDataSerializer<Rotations> ROTATIONS = of(StreamCodec.<FriendlyByteBuf, Rotations>of((buffer, value) -> {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }, buffer -> new Rotations(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS =
            of(StreamCodec.<FriendlyByteBuf, BlockPos>of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos));
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = of(ByteBufCodecs.<FriendlyByteBuf, BlockPos>optional(
            StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos)));
    public static final EntityDataSerializer<Direction> DIRECTION = of(ByteBufCodecs.VAR_INT.map(id -> Direction.values()[id], Enum::ordinal));
    public static final EntityDataSerializer<Optional<EntityReference<LivingEntity>>> OPTIONAL_LIVING_ENTITY_REFERENCE =
            of(ByteBufCodecs.<FriendlyByteBuf, EntityReference<LivingEntity>>optional(StreamCodec.of(
                    (buffer, reference) -> buffer.writeUUID(reference.getUUID()), buffer -> EntityReference.of(buffer.readUUID()))));
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = of(ByteBufCodecs.VAR_INT.map(Block::stateById, Block::getId));
    /** Id 0 (air) stands for no state. */
    public static final EntityDataSerializer<Optional<BlockState>> OPTIONAL_BLOCK_STATE = of(ByteBufCodecs.VAR_INT.map(
            id -> id == 0 ? Optional.empty() : Optional.of(Block.stateById(id)), state -> state.map(Block::getId).orElse(0)));
    /**
     * Minecraft writes a particle's type id and its options here. This stub throws on any encode
     * or decode of a particle, so a single PARTICLE value can never be sent or read.
     */
    public static final EntityDataSerializer<ParticleOptions> PARTICLE = of(particle());
    public static final EntityDataSerializer<List<ParticleOptions>> PARTICLES =
            of(ByteBufCodecs.<FriendlyByteBuf, ParticleOptions>list(particle()));
    /**
     * The type and profession stay plain ints here and are never resolved against registries.
     * Minecraft holds registry entries, but the wire form is the same three VarInts.
     */
    public static final EntityDataSerializer<VillagerData> VILLAGER_DATA = of(StreamCodec.<FriendlyByteBuf, VillagerData>of((buffer, value) -> {
        buffer.writeVarInt(value.type());
        buffer.writeVarInt(value.profession());
        buffer.writeVarInt(value.level());
    }, buffer -> new VillagerData(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt())));
    /** Written as value + 1, 0 for none. */
    public static final EntityDataSerializer<OptionalInt> OPTIONAL_UNSIGNED_INT = of(ByteBufCodecs.VAR_INT.map(
            id -> id == 0 ? OptionalInt.empty() : OptionalInt.of(id - 1), value -> value.isPresent() ? value.getAsInt() + 1 : 0));
    public static final EntityDataSerializer<Pose> POSE = of(ByteBufCodecs.VAR_INT.map(id -> Pose.values()[id], Enum::ordinal));
    /**
     * Minecraft uses JOML's Vector3f and Quaternionf for these two kinds. The wire form, three or
     * four floats, is the same.
     */
    public static final EntityDataSerializer<Vector3> VECTOR3 = of(StreamCodec.<FriendlyByteBuf, Vector3>of((buffer, value) -> {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }, buffer -> new Vector3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())));
    public static final EntityDataSerializer<Quaternion> QUATERNION = of(StreamCodec.<FriendlyByteBuf, Quaternion>of((buffer, value) -> {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
        buffer.writeFloat(value.w());
    }, buffer -> new Quaternion(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat())));
    private static final IdMapper<EntityDataSerializer<?>> SERIALIZERS = new IdMapper<>();

    static {
        Map<String, EntityDataSerializer<?>> byName = new HashMap<>();
        for (var field : EntityDataSerializers.class.getFields()) {
            try {
                if (field.get(null) instanceof EntityDataSerializer<?> serializer) {
                    byName.put(field.getName().toLowerCase(Locale.ROOT), serializer);
                }
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        // Minecraft numbers serializers in the order its class registers them. Here the numbers
        // follow the listed names instead, and a field whose lowercased name is not listed gets no
        // id.
        for (String name : Bootstrap.lines("entity_data_serializers.txt")) {
            EntityDataSerializer<?> serializer = byName.get(name);
            // Unknown kinds keep the shared ids aligned; reading one fails.
            SERIALIZERS.add(serializer != null ? serializer : of(StreamCodec.<FriendlyByteBuf, Object>of((buffer, value) -> {
                throw new UnsupportedOperationException("entity data serializer " + name + " is not modelled");
            }, buffer -> {
                throw new UnsupportedOperationException("entity data serializer " + name + " is not modelled");
            })));
        }
    }

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> of(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return EntityDataSerializer.forValueType(codec);
    }

    /** Particles carry kind-specific options this client does not model; an empty list is fine. */
    private static StreamCodec<FriendlyByteBuf, ParticleOptions> particle() {
        return StreamCodec.of((buffer, particle) -> {
            throw new UnsupportedOperationException("particles are not modelled");
        }, buffer -> {
            throw new UnsupportedOperationException("particles are not modelled");
        });
    }

    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.getId(serializer);
    }

    public static EntityDataSerializer<?> getSerializer(int id) {
        return SERIALIZERS.byId(id);
    }

    /** Three angles, as armor stand poses use. */
    public record Rotations(float x, float y, float z) {
    }

    /** A villager's type, profession (registry ids) and level. */
    public record VillagerData(int type, int profession, int level) {
    }

    /** Three floats, as display translations and scales use. */
    public record Vector3(float x, float y, float z) {
    }

    /** A rotation quaternion, as display rotations use. */
    public record Quaternion(float x, float y, float z, float w) {
    }
}
