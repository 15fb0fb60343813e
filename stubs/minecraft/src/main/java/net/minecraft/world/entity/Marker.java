/* Stands in for Minecraft (not its code): the marker entity. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An invisible entity that only marks a place. */
public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }
}
