/* Stands in for Minecraft (not its code): level properties the client knows. */
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Level properties. */
public interface LevelData {
    RespawnData getRespawnData();

    /** Where players respawn. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
    }
}
