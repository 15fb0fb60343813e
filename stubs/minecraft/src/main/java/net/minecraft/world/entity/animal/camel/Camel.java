/* Stands in for Minecraft (not its code): the camel. */
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.level.Level;

/** A horse-like mount that dashes instead of jumping. */
public class Camel extends AbstractHorse {
    private int dashCooldown;

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canJump() {
        return dashCooldown <= 0;
    }

    @Override
    public int getJumpCooldown() {
        return dashCooldown;
    }

    /** A dash, then 55 ticks before the next. */
    @Override
    public void onPlayerJump(int power) {
        // Never counted down here, unlike Minecraft's per-tick decrement.
        if (canJump()) dashCooldown = 55;
    }
}
