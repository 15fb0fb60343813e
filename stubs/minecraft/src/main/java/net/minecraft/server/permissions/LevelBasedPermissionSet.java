/* Stands in for Minecraft (not its code): permissions given by an operator level. */
package net.minecraft.server.permissions;

/** Everything up to a permission level. */
@FunctionalInterface
public interface LevelBasedPermissionSet extends PermissionSet {
    PermissionLevel level();

    @Override
    default boolean hasLevel(PermissionLevel level) {
        return level().ordinal() >= level.ordinal();
    }

    static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return () -> level;
    }
}
