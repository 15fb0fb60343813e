/* Stands in for Minecraft (not its code): a block state property. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named property with its possible values in order. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public abstract String getName(T value);

    @Override
    public String toString() {
        return name + values;
    }
}
