/* Stands in for Minecraft (not its code): limb swing animation state. */
package net.minecraft.world.entity;

/** Limb swing speed and position. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;
}
