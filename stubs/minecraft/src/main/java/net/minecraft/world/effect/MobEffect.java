/* Stands in for Minecraft (not its code): a status effect kind. */
package net.minecraft.world.effect;

/** A status effect; some fade in and out over a number of ticks. */
public class MobEffect {
    private final int blendDurationTicks;

    public MobEffect(int blendDurationTicks) {
        this.blendDurationTicks = blendDurationTicks;
    }

    public int getBlendDurationTicks() {
        return blendDurationTicks;
    }
}
