/* Stands in for Mojang DataFixerUpper (not its code): a pair of two values. */
package com.mojang.datafixers.util;

/** An immutable pair. */
public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
