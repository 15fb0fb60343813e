/* Stands in for Minecraft (not its code): a block state property over enum constants. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** Values are the given constants, named in lowercase. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, T... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
