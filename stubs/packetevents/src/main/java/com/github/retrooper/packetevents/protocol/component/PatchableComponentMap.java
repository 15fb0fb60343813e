/* Stands in for PacketEvents (not its code): an item's component patch over its default components. */
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Default components plus a patch: added values (present) and removed types (empty). */
public final class PatchableComponentMap {

    private final StaticComponentMap base;
    private final Map<ComponentType<?>, Optional<?>> patches;

    public PatchableComponentMap(StaticComponentMap base, Map<ComponentType<?>, Optional<?>> patches) {
        this.base = base;
        this.patches = patches;
    }

    /**
     * A data component patch: VarInt added count, VarInt removed count, the added (type id, value), then the
     * removed type ids. Delimited values (creative slots) are each prefixed with their VarInt byte length.
     */
    public static PatchableComponentMap read(PacketWrapper<?> packet, StaticComponentMap base, boolean delimited) {
        int added = packet.readVarInt();
        int removed = packet.readVarInt();
        Map<ComponentType<?>, Optional<?>> patches = new LinkedHashMap<>();
        for (int i = 0; i < added; i++) {
            ComponentType<?> type = type(packet);
            PacketWrapper<?> source = delimited ? packet.over(Unpooled.wrappedBuffer(packet.readByteArray())) : packet;
            patches.put(type, Optional.of(type.read(source)));
        }
        for (int i = 0; i < removed; i++) patches.put(type(packet), Optional.empty());
        return new PatchableComponentMap(base, patches);
    }

    private static ComponentType<?> type(PacketWrapper<?> packet) {
        ComponentType<?> type = packet.readMappedEntity(ComponentTypes.getRegistry());
        if (type == null) throw new IllegalArgumentException("unknown data component type");
        return type;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void write(PacketWrapper<?> packet, boolean delimited) {
        packet.writeVarInt((int) patches.values().stream().filter(Optional::isPresent).count());
        packet.writeVarInt((int) patches.values().stream().filter(Optional::isEmpty).count());
        patches.forEach((type, value) -> {
            if (value.isEmpty()) return;
            packet.writeMappedEntity(type);
            if (!delimited) {
                ((ComponentType) type).write(packet, value.get());
                return;
            }
            ByteBuf bytes = (ByteBuf) UnpooledByteBufAllocationHelper.buffer();
            ((ComponentType) type).write(packet.over(bytes), value.get());
            byte[] raw = new byte[bytes.readableBytes()];
            bytes.readBytes(raw);
            packet.writeByteArray(raw);
        });
        patches.forEach((type, value) -> {
            if (value.isEmpty()) packet.writeMappedEntity(type);
        });
    }

    public StaticComponentMap getBase() {
        return base;
    }

    public Map<ComponentType<?>, Optional<?>> getPatches() {
        return patches;
    }

    /**
     * Equality here compares only the patches and never the base map, so two patches over
     * different defaults are equal; PacketEvents compares the base as well. Values are compared
     * deeply because a raw value can be a byte array.
     */
    @Override
    public boolean equals(Object other) {
        // Deep, since raw values are byte arrays.
        return other instanceof PatchableComponentMap map && patches.keySet().equals(map.patches.keySet())
            && patches.entrySet().stream().allMatch(entry -> Objects.deepEquals(entry.getValue().orElse(null),
                map.patches.get(entry.getKey()).orElse(null)));
    }

    @Override
    public int hashCode() {
        return patches.keySet().hashCode();
    }

    @Override
    public String toString() {
        return patches.toString();
    }
}
