/* Stands in for Minecraft (not its code): operator permission levels. */
package net.minecraft.server.permissions;

/** Permission levels 0 to 4. */
public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public static PermissionLevel byId(int id) {
        return values()[Math.clamp(id, 0, values().length - 1)];
    }
}
