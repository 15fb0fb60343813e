/* Stands in for Minecraft (not its code): the nautilus mounts. */
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A rideable sea creature with a charged dash. */
public abstract class AbstractNautilus extends Mob implements PlayerRideableJumping, HasCustomInventoryScreen {
    private float playerJumpPendingScale;
    private int dashCooldown;

    protected AbstractNautilus(EntityType<? extends AbstractNautilus> type, Level level) {
        super(type, level);
    }

    public boolean canJump() {
        return dashCooldown <= 0;
    }

    public int getJumpCooldown() {
        return dashCooldown;
    }

    /** A dash charged like a horse jump, then 40 ticks before the next. */
    public void onPlayerJump(int power) {
        if (!canJump()) return;
        playerJumpPendingScale = power >= 90 ? 1.0F : 0.4F + 0.4F * Math.max(power, 0) / 90.0F;
        dashCooldown = 40;
    }
}
