/* Stands in for Minecraft (not its code): saved data being read. */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Saved data to load from. */
public interface ValueInput {
    /** The data as NBT. */
    CompoundTag tag();
}
