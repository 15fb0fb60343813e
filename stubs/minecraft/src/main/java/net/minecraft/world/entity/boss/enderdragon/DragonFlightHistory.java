/* Stands in for Minecraft (not its code): the ender dragon's recent heights and yaws. */
package net.minecraft.world.entity.boss.enderdragon;

import java.util.Arrays;

/** A ring buffer of the last 64 samples; head is the newest. */
public class DragonFlightHistory {
    private final Sample[] samples = new Sample[64];
    private int head = -1;

    public DragonFlightHistory() {
        Arrays.fill(samples, new Sample(0.0, 0.0F));
    }

    /** One height and yaw. */
    public record Sample(double y, float yRot) {
    }
}
