/* Stands in for Minecraft (not its code): scheduled ticks that are dropped. */
package net.minecraft.world.ticks;

/** A client schedules no ticks. */
public final class BlackholeTickAccess {
    private BlackholeTickAccess() {
    }

    public static <T> LevelTickAccess<T> emptyLevelList() {
        return (pos, type) -> false;
    }
}
