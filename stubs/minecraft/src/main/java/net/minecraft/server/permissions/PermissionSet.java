/* Stands in for Minecraft (not its code): what a command source may do. */
package net.minecraft.server.permissions;

/** Granted permissions; NO_PERMISSIONS grants nothing. */
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = new PermissionSet() {
    };

    default boolean hasLevel(PermissionLevel level) {
        return false;
    }
}
