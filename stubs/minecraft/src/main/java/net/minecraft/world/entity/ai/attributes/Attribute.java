/* Stands in for Minecraft (not its code): an entity attribute with its default and range. */
package net.minecraft.world.entity.ai.attributes;

/** A numeric attribute: default value and the range values are kept in. */
public class Attribute {
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(double defaultValue, double minValue, double maxValue) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    /** Clamps into the range; NaN becomes the minimum. */
    public double sanitizeValue(double value) {
        // Minecraft's Attribute returns the value as is; its RangedAttribute clamps like this.
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
