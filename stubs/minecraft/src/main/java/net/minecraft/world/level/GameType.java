/* Stands in for Minecraft (not its code): game modes. */
package net.minecraft.world.level;

/** Game modes in id order. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public static GameType byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : SURVIVAL;
    }
}
