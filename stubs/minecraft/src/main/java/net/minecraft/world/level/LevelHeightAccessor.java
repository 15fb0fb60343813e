/* Stands in for Minecraft (not its code): the vertical extent of a world or chunk. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Build height: {@link #getMinY()} up to (not including) {@code getMinY() + getHeight()}. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    default boolean isInsideBuildHeight(int y) {
        return y >= getMinY() && y <= getMaxY();
    }

    default boolean isInsideBuildHeight(BlockPos pos) {
        return isInsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return !isInsideBuildHeight(pos);
    }

    default int getSectionIndex(int blockY) {
        return getSectionIndexFromSectionY(blockY >> 4);
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }
}
