/* Stands in for Minecraft (not its code): tells entity storage when an entity moves or leaves. */
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

/** Movement and removal notices. */
public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        public void onMove() {
        }

        public void onRemove(Entity.RemovalReason reason) {
        }
    };

    void onMove();

    void onRemove(Entity.RemovalReason reason);
}
