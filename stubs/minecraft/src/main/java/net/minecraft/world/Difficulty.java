/* Stands in for Minecraft (not its code): game difficulty. */
package net.minecraft.world;

import java.util.Locale;

/** Difficulties in id order. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    /** By lowercase name; null for an unknown name. */
    public static Difficulty byName(String name) {
        for (Difficulty difficulty : values()) if (difficulty.name().toLowerCase(Locale.ROOT).equals(name)) return difficulty;
        return null;
    }
}
