/* Stands in for Minecraft (not its code): the value of components that carry no data. */
package net.minecraft.util;

/** The only value of a data-less component. */
public enum Unit { INSTANCE }
