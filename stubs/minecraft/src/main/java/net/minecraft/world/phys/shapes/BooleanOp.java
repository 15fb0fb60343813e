/* Stands in for Minecraft (not its code): how two shapes are combined. */
package net.minecraft.world.phys.shapes;

/** Combines "inside first" and "inside second" into "inside the result". */
@FunctionalInterface
public interface BooleanOp {
    BooleanOp AND = (first, second) -> first && second;
    BooleanOp OR = (first, second) -> first || second;

    boolean apply(boolean first, boolean second);
}
