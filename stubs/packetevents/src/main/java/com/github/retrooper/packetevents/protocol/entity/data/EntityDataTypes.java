/* Stands in for PacketEvents (not its code): the entity data serializers, from the shared list entity_data_serializers.txt. */
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.particle.Particle;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.PacketWrapper.Codec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

/**
 * The entity data serializers with their real wire codecs. Values are boxed as Byte, Integer (VarInt and
 * block states), Long (VarLong), Float, String, Component, Optional, ItemStack, Boolean, Vector3f,
 * Vector3i, BlockFace, EntityPose, Particle, VillagerData.
 */
public final class EntityDataTypes {

    private static final Map<String, Codec<?>> CODECS = new HashMap<>();

    static {
        Codec<Vector3i> position = new Codec<>(PacketWrapper::readBlockPosition, PacketWrapper::writeBlockPosition);
        // Reading takes only the particle's VarInt type id and no options, while writing adds the
        // option bytes after it. PacketEvents reads each particle type's data as well.
        Codec<Particle> particle = new Codec<>(packet -> new Particle(packet.readVarInt()), (packet, value) -> {
            packet.writeVarInt(value.type());
            packet.writeBytes(value.options());
        });
        Codec<Component> component = new Codec<>(PacketWrapper::readComponent, PacketWrapper::writeComponent);
        Codec<Integer> varInt = new Codec<>(PacketWrapper::readVarInt, PacketWrapper::writeVarInt);
        CODECS.put("byte", new Codec<>(PacketWrapper::readByte, (packet, value) -> packet.writeByte(value)));
        CODECS.put("int", varInt);
        CODECS.put("long", new Codec<>(PacketWrapper::readVarLong, PacketWrapper::writeVarLong));
        CODECS.put("float", new Codec<>(PacketWrapper::readFloat, PacketWrapper::writeFloat));
        CODECS.put("string", new Codec<>(PacketWrapper::readString, PacketWrapper::writeString));
        CODECS.put("component", component);
        CODECS.put("optional_component", optional(component));
        CODECS.put("item_stack", new Codec<>(PacketWrapper::readItemStack, PacketWrapper::writeItemStack));
        CODECS.put("boolean", new Codec<>(PacketWrapper::readBoolean, PacketWrapper::writeBoolean));
        CODECS.put("rotations", new Codec<>(packet -> new Vector3f(packet.readFloat(), packet.readFloat(), packet.readFloat()),
            (packet, value) -> {
                packet.writeFloat(value.x);
                packet.writeFloat(value.y);
                packet.writeFloat(value.z);
            }));
        CODECS.put("block_pos", position);
        CODECS.put("optional_block_pos", optional(position));
        CODECS.put("direction", new Codec<>(packet -> packet.readEnum(BlockFace.values()), PacketWrapper::writeEnum));
        CODECS.put("optional_living_entity_reference", optional(new Codec<UUID>(PacketWrapper::readUUID, PacketWrapper::writeUUID)));
        CODECS.put("block_state", varInt);
        // 0 is no block state.
        CODECS.put("optional_block_state", varInt);
        CODECS.put("particle", particle);
        CODECS.put("particles", new Codec<List<Particle>>(packet -> packet.readList(particle::read),
            (packet, value) -> packet.writeList(value, particle::write)));
        CODECS.put("villager_data", new Codec<>(packet -> new VillagerData(packet.readVarInt(), packet.readVarInt(), packet.readVarInt()),
            (packet, value) -> {
                packet.writeVarInt(value.type());
                packet.writeVarInt(value.profession());
                packet.writeVarInt(value.level());
            }));
        // VarInt 0 for none, else the value + 1.
        CODECS.put("optional_unsigned_int", new Codec<Optional<Integer>>(packet -> {
            int value = packet.readVarInt();
            return value == 0 ? Optional.empty() : Optional.of(value - 1);
        }, (packet, value) -> packet.writeVarInt(value.map(v -> v + 1).orElse(0))));
        CODECS.put("pose", new Codec<>(packet -> packet.readEnum(EntityPose.values()), PacketWrapper::writeEnum));
    }

    /**
     * A serializer named in the list but given no codec above gets a null codec, so reading or
     * writing it throws IllegalStateException. PacketEvents has a working codec for every
     * serializer it defines.
     */
    private static final SimpleRegistry<EntityDataType<?>> REGISTRY = SimpleRegistry.of("entity_data_serializer",
        SimpleRegistry.lines("entity_data_serializers"), (name, id) -> new EntityDataType<>(name, id, CODECS.get(name.getKey())));

    public static final EntityDataType<Byte> BYTE = get("byte");
    public static final EntityDataType<Integer> INT = get("int"), BLOCK_STATE = get("block_state"),
        OPTIONAL_BLOCK_STATE = get("optional_block_state");
    public static final EntityDataType<Long> LONG = get("long");
    public static final EntityDataType<Float> FLOAT = get("float");
    public static final EntityDataType<String> STRING = get("string");
    public static final EntityDataType<Component> COMPONENT = get("component");
    public static final EntityDataType<Optional<Component>> OPTIONAL_COMPONENT = get("optional_component");
    public static final EntityDataType<ItemStack> ITEMSTACK = get("item_stack");
    public static final EntityDataType<Boolean> BOOLEAN = get("boolean");
    public static final EntityDataType<Vector3f> ROTATION = get("rotations");
    public static final EntityDataType<Vector3i> BLOCK_POSITION = get("block_pos");
    public static final EntityDataType<Optional<Vector3i>> OPTIONAL_BLOCK_POSITION = get("optional_block_pos");
    public static final EntityDataType<BlockFace> BLOCK_FACE = get("direction");
    public static final EntityDataType<Optional<UUID>> OPTIONAL_UUID = get("optional_living_entity_reference");
    public static final EntityDataType<Particle> PARTICLE = get("particle");
    public static final EntityDataType<List<Particle>> PARTICLES = get("particles");
    public static final EntityDataType<VillagerData> VILLAGER_DATA = get("villager_data");
    public static final EntityDataType<Optional<Integer>> OPTIONAL_INT = get("optional_unsigned_int");
    public static final EntityDataType<EntityPose> ENTITY_POSE = get("pose");

    private EntityDataTypes() {
    }

    /** A boolean presence flag, then the value; absent is Optional.empty(). */
    private static <T> Codec<Optional<T>> optional(Codec<T> codec) {
        return new Codec<>(packet -> Optional.ofNullable(packet.readOptional(codec::read)),
            (packet, value) -> packet.writeOptional(value.orElse(null), codec::write));
    }

    @SuppressWarnings("unchecked")
    private static <T> EntityDataType<T> get(String name) {
        EntityDataType<?> type = REGISTRY.getByName(name);
        if (type == null) throw new IllegalStateException("entity_data_serializers.txt lacks " + name);
        return (EntityDataType<T>) type;
    }

    public static IRegistry<EntityDataType<?>> getRegistry() {
        return REGISTRY;
    }
}
