/* Stands in for Minecraft (not its code): what entity storage needs of an entity. */
package net.minecraft.world.level.entity;

import net.minecraft.world.phys.AABB;

/** An entity as storage sees it. */
public interface EntityAccess {
    int getId();

    AABB getBoundingBox();
}
