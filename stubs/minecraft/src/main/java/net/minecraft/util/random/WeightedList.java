/* Stands in for Minecraft (not its code): a list of weighted choices. */
package net.minecraft.util.random;

import java.util.List;

/** Values with weights. */
public record WeightedList<E>(List<Weighted<E>> items) {
    /** A value and its weight. */
    public record Weighted<E>(E value, int weight) {
    }
}
