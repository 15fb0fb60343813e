/* Stands in for Minecraft (not its code): environment values of a level. */
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** Values from the level's dimension type, or each attribute's default. */
public class EnvironmentAttributeSystem {
    private final DimensionType dimension;

    private EnvironmentAttributeSystem(DimensionType dimension) {
        this.dimension = dimension;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        Object value = dimension == null ? null : dimension.attribute(attribute.id());
        return value == null ? attribute.defaultValue() : attribute.reader().apply(value);
    }

    /** Collects the layers values come from. */
    public static class Builder {
        private DimensionType dimension;

        /**
         * Takes only the dimension type; Minecraft also adds biome and weather layers here.
         */
        public Builder addDefaultLayers(Level level) {
            dimension = level.dimensionType();
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(dimension);
        }
    }
}
