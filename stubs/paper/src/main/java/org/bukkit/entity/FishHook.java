/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.entity;

public interface FishHook extends Entity {

    /** The entity the hook holds, or null. */
    Entity getHookedEntity();
}
