/* Stands in for Minecraft (not its code): main or off hand. */
package net.minecraft.world;

/** The two hands. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
