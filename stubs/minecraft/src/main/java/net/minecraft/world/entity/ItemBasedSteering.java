/* Stands in for Minecraft (not its code): the boost of a mount steered with an item on a stick. */
package net.minecraft.world.entity;

/** Whether a boost runs and how long it has run. */
public class ItemBasedSteering {
    private boolean boosting;
    private int boostTime;
}
