/* Stands in for Minecraft (not its code): entities by section, for box queries. */
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

/** Sections by packed section position; box queries visit every section's entities that intersect. */
public class EntitySectionStorage<T extends EntityAccess> {
    private final Class<T> entityClass;
    private final Long2ObjectFunction<Visibility> initialSectionVisibility;
    private final Long2ObjectLinkedOpenHashMap<EntitySection<T>> sections = new Long2ObjectLinkedOpenHashMap<>();

    public EntitySectionStorage(Class<T> entityClass, Long2ObjectFunction<Visibility> initialSectionVisibility) {
        this.entityClass = entityClass;
        this.initialSectionVisibility = initialSectionVisibility;
    }

    public EntitySection<T> getOrCreateSection(long key) {
        return sections.computeIfAbsent(key, section -> new EntitySection<>(initialSectionVisibility.get(section)));
    }

    public EntitySection<T> getSection(long key) {
        return sections.get(key);
    }

    public void remove(long key) {
        sections.remove(key);
    }

    public void getEntities(AABB box, AbortableIterationConsumer<T> consumer) {
        // This stub checks every entity of every non-hidden section, in the order the sections
        // were first created, unlike Minecraft, which only visits sections around the box.
        for (T entity : snapshot()) {
            if (entity.getBoundingBox().intersects(box) && consumer.accept(entity).shouldAbort()) return;
        }
    }

    public <U extends T> void getEntities(EntityTypeTest<T, U> test, AABB box, AbortableIterationConsumer<U> consumer) {
        for (T entity : snapshot()) {
            U cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && consumer.accept(cast).shouldAbort()) return;
        }
    }

    /** A copy, since consumers may move entities between sections. */
    private List<T> snapshot() {
        List<T> entities = new ArrayList<>();
        for (EntitySection<T> section : sections.values()) {
            if (section.getStatus() != Visibility.HIDDEN) section.getEntities().forEach(entities::add);
        }
        return entities;
    }
}
