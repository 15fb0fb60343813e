/* Stands in for Minecraft (not its code): the knot a leash ties on a fence. */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A leash knot. */
public class LeashFenceKnotEntity extends BlockAttachedEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }
}
