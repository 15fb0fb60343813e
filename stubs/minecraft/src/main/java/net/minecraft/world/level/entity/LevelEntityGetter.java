/* Stands in for Minecraft (not its code): entity lookups of a level. */
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

/** Entities by id, UUID, type and box. */
public interface LevelEntityGetter<T extends EntityAccess> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();

    <U extends T> void get(EntityTypeTest<T, U> test, AbortableIterationConsumer<U> consumer);

    void get(AABB box, Consumer<T> consumer);

    <U extends T> void get(EntityTypeTest<T, U> test, AABB box, AbortableIterationConsumer<U> consumer);
}
