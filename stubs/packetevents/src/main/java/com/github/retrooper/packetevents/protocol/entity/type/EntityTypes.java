/* Stands in for PacketEvents (not its code): the entity registry, built from the shared list entity_types.txt. */
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;
import java.util.List;

/**
 * The entity kinds, network id = line of /registries/entity_types.txt, plus the abstract parents that
 * isInstanceOf tests against (they have no id).
 */
public final class EntityTypes {

    public static final EntityType ABSTRACT_HORSE = new Entry(ResourceLocation.minecraft("abstract_horse"), -1, null);
    public static final EntityType ABSTRACT_NAUTILUS = new Entry(ResourceLocation.minecraft("abstract_nautilus"), -1, null);

    /** The kinds with an abstract parent. */
    private static final List<String> HORSES = List.of("horse", "skeleton_horse", "zombie_horse", "donkey", "mule",
        "camel", "camel_husk", "llama", "trader_llama"), NAUTILUSES = List.of("nautilus", "zombie_nautilus");

    /**
     * Only the horse and nautilus kinds listed above get a parent. For any other kind,
     * isInstanceOf is true only when it is given that same kind. In PacketEvents, every kind has a
     * parent chain that leads up to a common root entity type.
     */
    private static final SimpleRegistry<EntityType> REGISTRY = SimpleRegistry.of("entity_type",
        SimpleRegistry.lines("entity_types"), (name, id) -> new Entry(name, id,
            HORSES.contains(name.getKey()) ? ABSTRACT_HORSE : NAUTILUSES.contains(name.getKey()) ? ABSTRACT_NAUTILUS : null));

    public static final EntityType FISHING_BOBBER = get("fishing_bobber"), HORSE = get("horse"), LLAMA = get("llama"),
        PLAYER = get("player"), SKELETON_HORSE = get("skeleton_horse"), TRADER_LLAMA = get("trader_llama"),
        WIND_CHARGE = get("wind_charge"), ZOMBIE_HORSE = get("zombie_horse");

    private EntityTypes() {
    }

    private static final class Entry extends MappedEntry implements EntityType {
        private final EntityType parent;

        Entry(ResourceLocation name, int id, EntityType parent) {
            super(name, id);
            this.parent = parent;
        }

        @Override
        public boolean isInstanceOf(EntityType other) {
            return this == other || parent != null && parent.isInstanceOf(other);
        }
    }

    private static EntityType get(String name) {
        EntityType type = REGISTRY.getByName(name);
        if (type == null) throw new IllegalStateException("entity_types.txt lacks " + name);
        return type;
    }

    /** The kind of that network id, or null. */
    public static EntityType getById(ClientVersion version, int id) {
        return REGISTRY.getById(version, id);
    }

    public static IRegistry<EntityType> getRegistry() {
        return REGISTRY;
    }
}
