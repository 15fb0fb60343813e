/* Stands in for Minecraft (not its code): how much of the game a chunk section takes part in. */
package net.minecraft.world.level.entity;

/** Section visibility. */
public enum Visibility { HIDDEN, TRACKED, TICKING }
