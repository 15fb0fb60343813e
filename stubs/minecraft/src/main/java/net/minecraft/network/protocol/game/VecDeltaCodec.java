/* Stands in for Minecraft (not its code): decodes relative entity moves in 1/4096 block units. */
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

/** A base position; deltas count 1/4096 blocks from the base rounded to that grid. */
public class VecDeltaCodec {
    private Vec3 base = Vec3.ZERO;

    private static long encode(double value) {
        return Math.round(value * 4096.0);
    }

    private static double decode(long value) {
        return value / 4096.0;
    }

    /** The base moved by the deltas; a zero delta keeps that coordinate exactly. */
    public Vec3 decode(long dx, long dy, long dz) {
        if (dx == 0 && dy == 0 && dz == 0) return base;
        return new Vec3(dx == 0 ? base.x : decode(encode(base.x) + dx), dy == 0 ? base.y : decode(encode(base.y) + dy),
                dz == 0 ? base.z : decode(encode(base.z) + dz));
    }

    public Vec3 getBase() {
        return base;
    }

    public void setBase(Vec3 base) {
        this.base = base;
    }
}
