/* Stands in for Minecraft (not its code): saved data read from NBT. */
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** An NBT compound to load from, with the registries its values refer to. */
public record TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) implements ValueInput {
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, tag);
    }
}
