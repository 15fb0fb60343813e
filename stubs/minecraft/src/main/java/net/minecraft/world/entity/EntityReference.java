/* Stands in for Minecraft (not its code): a reference to an entity by UUID. */
package net.minecraft.world.entity;

import java.util.UUID;

/** An entity known by its UUID, resolved when needed. */
public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        // Keeps only the UUID; Minecraft keeps the entity.
        return new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() {
        return uuid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EntityReference<?> reference && uuid.equals(reference.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
