/* Stands in for PacketEvents (not its code): reaching the server's own player object. */
package io.github.retrooper.packetevents.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reflective access to server internals. */
public final class SpigotReflectionUtil {

    private SpigotReflectionUtil() {
    }

    /** The server's own handle of a Bukkit player, from its public no-argument getHandle(). */
    public static Object getEntityPlayer(Object player) {
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            // The player class may be non-public even though the method is.
            getHandle.setAccessible(true);
            return getHandle.invoke(player);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException failure) {
            throw new IllegalStateException("no player handle on " + player.getClass().getName(), failure);
        }
    }
}
