/* Stands in for Minecraft (not its code): which teleport fields are relative. */
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

/** Relative teleport flags; bit i of the packed mask is constant i. */
public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;

    public static Set<Relative> unpack(int mask) {
        Set<Relative> set = EnumSet.noneOf(Relative.class);
        for (Relative relative : values()) if ((mask & 1 << relative.ordinal()) != 0) set.add(relative);
        return set;
    }
}
