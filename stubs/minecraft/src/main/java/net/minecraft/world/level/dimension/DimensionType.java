/* Stands in for Minecraft (not its code): a data-driven dimension type. */
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;

import java.util.Map;

/** Sky light, build height and the other fields as read (written back unchanged). */
public record DimensionType(boolean hasSkyLight, int minY, int height, Map<String, Object> definition) {
    /**
     * Missing fields get defaults here; Minecraft's codec requires them.
     */
    public static final Codec<DimensionType> CODEC = Codec.of((ops, type) -> type.definition, (ops, plain) -> {
        Map<String, Object> map = Codec.map(plain);
        return new DimensionType(Codec.BOOL.read(ops, map.getOrDefault("has_skylight", true)),
                Codec.number(map.getOrDefault("min_y", 0)).intValue(), Codec.number(map.getOrDefault("height", 256)).intValue(),
                map);
    });

    /** An environment attribute the dimension sets, by id (e.g. minecraft:gameplay/fast_lava), or null. */
    public Object attribute(String id) {
        return definition.get("attributes") instanceof Map<?, ?> attributes ? attributes.get(id) : null;
    }
}
