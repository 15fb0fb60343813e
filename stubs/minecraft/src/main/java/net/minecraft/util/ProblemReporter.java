/* Stands in for Minecraft (not its code): collects problems found while reading data. */
package net.minecraft.util;

/** Receives problems; DISCARDING ignores them. */
@FunctionalInterface
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
