/* Stands in for Mojang DataFixerUpper (not its code): how stable a registry's contents are. */
package com.mojang.serialization;

/** Registry stability marker; only carried along. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("stable");
    /**
     * Unreachable, unlike DataFixerUpper, which offers experimental().
     */
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("experimental");
    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    @Override
    public String toString() {
        return name;
    }
}
