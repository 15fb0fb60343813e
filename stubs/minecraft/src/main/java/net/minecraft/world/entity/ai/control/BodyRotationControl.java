/* Stands in for Minecraft (not its code): how a mob's body follows its head. */
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** How long the head has been still and at which yaw. */
public class BodyRotationControl {
    private final Mob mob;
    private int headStableTime;
    private float lastStableYHeadRot;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Never updated here, so both stay 0; Minecraft advances them each client tick.
     */
    public int headStableTime() {
        return headStableTime;
    }

    public float lastStableYHeadRot() {
        return lastStableYHeadRot;
    }
}
