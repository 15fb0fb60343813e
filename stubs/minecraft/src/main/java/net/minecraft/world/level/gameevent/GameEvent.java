/* Stands in for Minecraft (not its code): a game event (vibrations); not simulated on this client. */
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A game event and how far it carries. */
public record GameEvent(int notificationRadius) {
    /** Who caused an event and the block involved. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
    }
}
