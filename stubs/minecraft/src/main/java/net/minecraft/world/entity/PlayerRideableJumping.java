/* Stands in for Minecraft (not its code): a mount whose jump the rider charges. */
package net.minecraft.world.entity;

/** A mount jumping by the rider's charged jump. */
public interface PlayerRideableJumping {
    boolean canJump();

    int getJumpCooldown();

    void onPlayerJump(int power);
}
