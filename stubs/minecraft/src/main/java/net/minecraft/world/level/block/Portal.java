/* Stands in for Minecraft (not its code): a block that moves entities to another dimension. */
package net.minecraft.world.level.block;

/** A portal block. */
public interface Portal {
    default Transition getLocalTransition() {
        return Transition.NONE;
    }

    /** The screen effect while inside. */
    enum Transition { CONFUSION, NONE }
}
