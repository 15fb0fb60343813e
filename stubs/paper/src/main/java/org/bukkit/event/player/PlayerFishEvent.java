/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player casting or reeling a fishing rod. */
public class PlayerFishEvent extends Event implements Cancellable {

    /**
     * Only three of Bukkit's states; it also has CAUGHT_FISH, IN_GROUND and BITE.
     */
    public enum State {
        FISHING, CAUGHT_ENTITY, REEL_IN
    }

    private final Player player;
    private final Entity caught;
    private final FishHook hook;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player player, Entity caught, FishHook hook, State state) {
        this.player = player;
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }

    public Player getPlayer() {
        return player;
    }

    /** The entity reeled in, or null. */
    public Entity getCaught() {
        return caught;
    }

    public FishHook getHook() {
        return hook;
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
