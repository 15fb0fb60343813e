/* Stands in for Minecraft (not its code): an entity's stay in a portal. */
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Portal;

/** Which portal the entity is in, where it entered, and whether it was inside this tick. */
public class PortalProcessor {
    private final Portal portal;
    private BlockPos entryPosition;
    private boolean insidePortalThisTick = true;

    public PortalProcessor(Portal portal, BlockPos entryPosition) {
        this.portal = portal;
        this.entryPosition = entryPosition;
    }

    public boolean isInsidePortalThisTick() {
        return insidePortalThisTick;
    }

    public void setAsInsidePortalThisTick(boolean inside) {
        insidePortalThisTick = inside;
    }

    public boolean isSamePortal(Portal other) {
        return portal == other;
    }

    public void updateEntryPosition(BlockPos pos) {
        entryPosition = pos;
    }

    public Portal.Transition getPortalLocalTransition() {
        return portal.getLocalTransition();
    }
}
