/*
 * Keeps named clocks that advance by the game time elapsed between tick calls, each at its own
 * rate, with a fractional remainder carried over. The map is rebuilt as a new immutable copy on
 * each change, so copy can share it and later changes in either instance don't show in the other.
 */
package ac.epsilon.world;

import ac.epsilon.sim.Mth;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Clocks {
    private Map<String, Value> clocks = Map.of();
    private long lastGameTime;

    public long time(final String clock) {
        Value value = clocks.get(clock);
        // An unknown clock is registered at zero ticks with rate 1 and reports 0.
        if (value == null) {
            value = new Value(0L, 0.0f, 1.0f);
            final Map<String, Value> next = new HashMap<>(clocks);
            next.put(clock, value);
            clocks = Map.copyOf(next);
        }

        return value.ticks();
    }

    public void tick(final long gameTime) {
        final long delta = gameTime - lastGameTime;
        lastGameTime = gameTime;

        final Map<String, Value> next = new HashMap<>();
        clocks.forEach((name, value) -> next.put(name, value.advance(delta)));
        clocks = Map.copyOf(next);
    }

    public void receive(final long gameTime, final Map<String, Value> values) {
        // Elapsed time is applied to the existing clocks before the received values replace them,
        // so received values are not advanced by this delta.
        tick(gameTime);

        final Map<String, Value> next = new HashMap<>(clocks);
        next.putAll(values);
        clocks = Map.copyOf(next);
    }

    public Clocks copy() {
        final Clocks copy = new Clocks();
        copy.clocks = clocks;
        copy.lastGameTime = lastGameTime;
        return copy;
    }

    public record Value(long ticks, float partial, float rate) {
        Value advance(final long delta) {
            // The whole ticks taken by Mth.floor are added to ticks, and the rest stays in partial
            // for the next advance.
            final double next = partial + (double) delta * rate;
            final long whole = Mth.floor(next);
            return new Value(ticks + whole, (float) (next - whole), rate);
        }
    }
}
