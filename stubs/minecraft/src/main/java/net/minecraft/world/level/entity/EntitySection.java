/* Stands in for Minecraft (not its code): the entities in one 16-block section. */
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Entities of one section, in insertion order. */
public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();
    private final Visibility visibility;

    public EntitySection(Visibility visibility) {
        this.visibility = visibility;
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }

    public Stream<T> getEntities() {
        return storage.stream();
    }

    public Visibility getStatus() {
        return visibility;
    }
}
