/*
 * Holds either a resolved flight speed or, while unresolved, the WheelSpeeds set it may lie in; a
 * null choices field marks the resolved case. scrolled moves either form to the set reachable
 * after a scroll, and value refuses to answer until resolved.
 */
package ac.epsilon.player;

/** Resolved or tracked flight speed. */
public final class FlightSpeed {
    public static final FlightSpeed DEFAULT = known(0.05F);

    private final float value;
    private final WheelSpeeds choices;

    private FlightSpeed(float value, WheelSpeeds choices) {
        this.value = value;
        this.choices = choices;
    }

    public static FlightSpeed known(float value) { return new FlightSpeed(value, null); }

    public boolean isKnown() { return choices == null; }

    public float value() {
        if (!isKnown()) throw new IllegalStateException(
                "flight speed must be resolved before movement reads it");
        return value;
    }

    public WheelSpeeds choices() { return isKnown() ? WheelSpeeds.singleton(value) : choices; }

    public FlightSpeed scrolled() {
        WheelSpeeds next = isKnown() ? WheelSpeeds.afterScroll(value) : choices.afterScroll();
        // A resolved speed always becomes unresolved here; an unresolved one is returned unchanged
        // when the scroll leaves its set equal.
        return choices != null && choices.equals(next) ? this : new FlightSpeed(0.0F, next);
    }

    @Override
    public boolean equals(Object other) {
        // Resolved speeds compare by raw bits, so 0.0 and -0.0 differ.
        if (!(other instanceof FlightSpeed that) || isKnown() != that.isKnown()) return false;
        return isKnown()
                ? Float.floatToRawIntBits(value) == Float.floatToRawIntBits(that.value)
                : choices.equals(that.choices);
    }

    @Override
    public int hashCode() {
        return isKnown() ? Float.floatToRawIntBits(value) : choices.hashCode();
    }
}
