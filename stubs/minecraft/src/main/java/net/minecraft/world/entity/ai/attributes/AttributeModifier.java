/* Stands in for Minecraft (not its code): a change to an attribute value. */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A named amount applied in one of three ways. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** Added to the base; multiplies the base; multiplies the total. */
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }
}
