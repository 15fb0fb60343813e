/* Stands in for Minecraft (not its code): a value a dimension or biome may set, like fast lava. */
package net.minecraft.world.attribute;

import java.util.function.Function;

/** An environment value by id, with its default and how to read a data value. */
public record EnvironmentAttribute<T>(String id, T defaultValue, Function<Object, T> reader) {
}
