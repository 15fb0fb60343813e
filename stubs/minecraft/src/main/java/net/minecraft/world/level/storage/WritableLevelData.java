/* Stands in for Minecraft (not its code): level properties that can change. */
package net.minecraft.world.level.storage;

/** Changeable level properties. */
public interface WritableLevelData extends LevelData {
    void setSpawn(RespawnData data);
}
