/*
 * Works backwards from an observed flying position to the speed ranks that could have produced it,
 * by simulating one tick forward for trial speeds. reduce and silent use chooseAxis to pick the
 * single coordinate that moves most with speed and in one direction only. They then hand a
 * one-tick coordinate function, with that direction, to WheelSpeeds.between. next and run step the
 * full state tick by tick, and heldHistory uses them to search multi-tick histories, calling
 * reduce for the final tick. All methods are static and share no mutable state.
 */
package ac.epsilon.player;

import java.util.List;

/** Inverts a flying player's position into the flight speeds that can produce it. */
public final class FlightInverse {
    /**
     * Just above the square root of a value just above 4.0e-8, that is, slightly more than 0.0002;
     * silent accepts one-tick offsets from the sent coordinate within plus or minus this.
     */
    private static final double SILENT_COORDINATE_BOUND =
            Math.nextUp(Math.sqrt(Math.nextUp(4.0e-8)));
    /**
     * Caps how many of the lowest speed ranks heldThenChanged tries as the held speed, which
     * bounds its nested search.
     */
    private static final int SLOW_RANKS = 256;

    private FlightInverse() {}

    public record Start(double x, double y, double z, double vx, double vy, double vz) {}

    public record Input(float x, float z, float sine, float cosine, boolean sprint, int verticalInput) {}
    public record Point(double x, double y, double z) {}

    /**
     * coordinate is 0 for x, 1 for y and 2 for z; variation is how far that coordinate moves
     * between speeds 0 and 0.2, and it is used to rank the axes.
     */
    private record Axis(int coordinate, boolean increasing, double variation) {}

    /** Returns candidate speed ranks reaching the observed position, or null for unusable input. */
    public static List<Relation.Span> reduce(WheelSpeeds speeds, Start start, Input input, Point observed) {
        // A null axis means non-finite or out-of-range input; the observed coordinate is passed as
        // both the lower and the upper bound.
        Axis axis = chooseAxis(start, input);
        if (axis == null) return null;
        double target = axis.coordinate == 0 ? observed.x
                : axis.coordinate == 1 ? observed.y : observed.z;
        return speeds.between(speed -> coordinate(start, input, speed, axis.coordinate),
                target, target, axis.increasing);
    }

    /** Reduces a packet whose position was omitted because the change stayed below the reporting bound. */
    public static List<Relation.Span> silent(
            WheelSpeeds speeds, Start start, Input input, Point sent) {
        Axis axis = chooseAxis(start, input);
        if (axis == null) return null;
        double baseline = axis.coordinate == 0 ? sent.x
                : axis.coordinate == 1 ? sent.y : sent.z;
        // A non-finite sent coordinate would make every difference non-finite, so the packet is
        // rejected instead.
        if (!Double.isFinite(baseline)) return null;
        return speeds.between(speed ->
                        coordinate(start, input, speed, axis.coordinate) - baseline,
                -SILENT_COORDINATE_BOUND, SILENT_COORDINATE_BOUND, axis.increasing);
    }

    /**
     * Returns null when a start value is non-finite, sine or cosine exceeds 1 in magnitude, or
     * verticalInput is outside -1..1. Input is normalised as in horizontal, x and z are tried
     * through aligned, y is tried only with vertical input, and the largest variation wins.
     * Example: input (1, 0) with sine 0 and cosine 1 gives x terms 1 and -0.0, both counted
     * non-negative, while both z terms are zero, so x increasing is chosen.
     */
    private static Axis chooseAxis(Start start, Input input) {
        if (!finite(start) || !Float.isFinite(input.x) || !Float.isFinite(input.z)
                || !Float.isFinite(input.sine) || !Float.isFinite(input.cosine)
                || Math.abs(input.sine) > 1.0f || Math.abs(input.cosine) > 1.0f
                || Math.abs(input.verticalInput) > 1) return null;
        double x = input.x;
        double z = input.z;
        double length = x * x + z * z;
        if (length < 1.0e-7) {
            x = 0.0;
            z = 0.0;
        } else if (length > 1.0) {
            length = Math.sqrt(length);
            x /= length;
            z /= length;
        }

        Axis best = aligned(0,
                x * input.cosine, -z * input.sine, start, input);
        Axis depth = aligned(2,
                z * input.cosine, x * input.sine, start, input);
        if (depth != null && (best == null || depth.variation > best.variation)) best = depth;
        if (input.verticalInput != 0) {
            Axis vertical = new Axis(1, input.verticalInput > 0,
                    Math.abs(coordinate(start, input, 0.2f, 1)
                            - coordinate(start, input, 0.0f, 1)));
            if (best == null || vertical.variation > best.variation) best = vertical;
        }
        // With no usable axis, x increasing with zero variation is returned rather than null.
        if (best == null) best = new Axis(0, true, 0.0);
        return best;
    }

    private static boolean finite(Start start) {
        return Double.isFinite(start.x) && Double.isFinite(start.y)
                && Double.isFinite(start.z) && Double.isFinite(start.vx)
                && Double.isFinite(start.vy) && Double.isFinite(start.vz);
    }

    // Usable only when both input terms push the coordinate the same way.
    private static Axis aligned(int axis, double first, double second, Start start, Input input) {
        // first and second are the two input terms that, scaled by the movement speed, sum to this
        // axis's acceleration in horizontal. When they agree in sign, the coordinate moves one way
        // as speed grows. Zero counts as either sign, but both zero or mixed signs give null.
        if (first == 0.0 && second == 0.0) return null;
        boolean positive = first >= 0.0 && second >= 0.0;
        boolean negative = first <= 0.0 && second <= 0.0;
        if (!positive && !negative) return null;
        return new Axis(axis, positive, Math.abs(
                coordinate(start, input, 0.2f, axis) - coordinate(start, input, 0.0f, axis)));
    }

    /**
     * One-tick position along the given axis for a trial speed; x and z go through clamp, y does
     * not.
     */
    public static double coordinate(Start start, Input input, float speed, int axis) {
        if (axis == 1) return start.y + (vertical(start, input, speed) + 0.0);
        return clamp((axis == 0 ? start.x : start.z)
                + horizontal(start, input, speed, axis));
    }

    /**
     * Full one-tick step: the position advances by the new velocity, and that velocity, scaled by
     * fixed per-axis factors, is carried into the returned start for the next tick.
     */
    public static Start next(Start start, Input input, float speed) {
        double vx = horizontal(start, input, speed, 0);
        double vz = horizontal(start, input, speed, 2);
        double vy = vertical(start, input, speed);
        return new Start(clamp(start.x + vx), start.y + (vy + 0.0),
                clamp(start.z + vz),
                vx * 0.91000002622604370000, vy * 0.6,
                vz * 0.91000002622604370000);
    }

    /**
     * Adds three times the speed in the direction of verticalInput; a result below 0.003 in
     * magnitude is zeroed, so vy 0.001 with no input gives 0.
     */
    private static double vertical(Start start, Input input, float speed) {
        double velocity = start.vy;
        if (input.verticalInput != 0) {
            velocity += input.verticalInput * speed * 3.0f;
        }
        return Math.abs(velocity) < 0.003 ? 0.0 : velocity;
    }

    /**
     * Input with squared length under 1e-7 adds nothing, and input longer than 1 is scaled to unit
     * length, so (1, 1) becomes about (0.707, 0.707). It is then multiplied by the speed, doubled
     * when sprinting, and rotated by sine and cosine. Carried velocity with squared length under
     * 9e-6 is dropped before the axis's acceleration is added.
     */
    private static double horizontal(
            Start start, Input input, float speed, int axis) {
        double x = input.x;
        double z = input.z;
        double length = x * x + z * z;
        double ax;
        double az;
        if (length < 1.0e-7) {
            ax = 0.0;
            az = 0.0;
        } else {
            if (length > 1.0) {
                length = Math.sqrt(length);
                x /= length;
                z /= length;
            }
            float movementSpeed = input.sprint ? speed * 2.0f : speed;
            x *= movementSpeed;
            z *= movementSpeed;
            ax = x * input.cosine + z * -input.sine;
            az = x * input.sine + z * input.cosine;
        }

        double vx = start.vx;
        double vz = start.vz;
        if (input.verticalInput != 0) {
            vx += 0.0;
            vz += 0.0;
        }
        if (vx * vx + vz * vz < 9.0e-6) {
            vx = 0.0;
            vz = 0.0;
        }
        return axis == 0 ? vx + ax : vz + az;
    }

    /**
     * Keeps horizontal positions within plus or minus 2.9999999E7.
     */
    private static double clamp(double value) {
        return value < -2.9999999E7 ? -2.9999999E7 : Math.min(value, 2.9999999E7);
    }

    /** Finds one speed held for the first ticks, followed by stopping or by a single change on the last tick. */
    public static float[] heldHistory(
            WheelSpeeds speeds, Start start, List<Input> ticks, Point observed) {
        // Needs at least two ticks and a non-empty speed set. It first tries one speed held for
        // the first ticks and zero afterwards, longest hold first, and then one held speed with a
        // different speed on the final tick. The result has one speed per tick, or is null when
        // nothing reproduces the observed point.
        int count = ticks.size();
        if (count < 2 || speeds.canonicalSize() == 0) {
            return null;
        }

        for (int held = count; held >= 1; held--) {
            float[] history = heldThenStopped(speeds, start, ticks, held, observed);
            if (history != null) return history;
        }
        for (int held = count - 1; held >= 1; held--) {
            float[] history = heldThenChanged(speeds, start, ticks, held, observed);
            if (history != null) return history;
        }
        return null;
    }

    /**
     * Runs the whole history at speeds 0 and 0.2 and interpolates linearly on the axis with the
     * widest spread. Example: from 10 and to 10.4 with target 10.1 give estimate 0.2 * 0.1 / 0.4 =
     * 0.05. The negated range test also rejects the NaN left when no axis moves. Only ranks within
     * three of the estimate's rank are then checked by exact simulation.
     */
    private static float[] heldThenStopped(WheelSpeeds speeds, Start start,
            List<Input> ticks, int held, Point observed) {
        Start stopped = run(start, ticks, 0, ticks.size(), 0.0f, 0.0f, held);
        Start fastest = run(start, ticks, 0, ticks.size(), 0.2f, 0.0f, held);
        double best = 0.0;
        double estimate = Double.NaN;
        double[] from = {stopped.x, stopped.y, stopped.z};
        double[] to = {fastest.x, fastest.y, fastest.z};
        double[] target = {observed.x, observed.y, observed.z};
        for (int axis = 0; axis < 3; axis++) {
            double span = to[axis] - from[axis];
            if (Math.abs(span) > best) {
                best = Math.abs(span);
                estimate = 0.2 * (target[axis] - from[axis]) / span;
            }
        }
        if (!(estimate >= 0.0 && estimate <= 0.2)) return null;
        long rank = firstRankAtLeast(speeds, (float) estimate);
        for (long candidate = Math.max(0, rank - 3);
             candidate <= Math.min(speeds.canonicalSize() - 1, rank + 3); candidate++) {
            float speed = speeds.at(candidate);
            if (reaches(run(start, ticks, 0, ticks.size(), speed, 0.0f, held), observed)) {
                return history(ticks.size(), held, speed, 0.0f);
            }
        }
        return null;
    }

    /**
     * For each low rank, simulates every tick but the last and asks reduce for last-tick ranks. It
     * verifies at most the first eight ranks of each span with next, and ticks between held and
     * last run at zero.
     */
    private static float[] heldThenChanged(WheelSpeeds speeds, Start start,
            List<Input> ticks, int held, Point observed) {
        int last = ticks.size() - 1;
        for (long rank = 0; rank < Math.min(SLOW_RANKS, speeds.canonicalSize()); rank++) {
            float speed = speeds.at(rank);
            Start before = run(start, ticks, 0, last, speed, 0.0f, held);
            List<Relation.Span> spans = reduce(speeds, before, ticks.get(last), observed);
            if (spans == null) continue;
            for (Relation.Span span : spans) {
                for (long index = span.low(); index <= Math.min(span.high(), span.low() + 7); index++) {
                    float change = speeds.at(index);
                    if (reaches(next(before, ticks.get(last), change), observed)) {
                        float[] history = history(ticks.size(), held, speed, 0.0f);
                        history[last] = change;
                        return history;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Applies next over tick indices from inclusive to to exclusive, using held before index
     * heldTicks and after from then on.
     */
    private static Start run(Start start, List<Input> ticks, int from, int to,
            float held, float after, int heldTicks) {
        Start current = start;
        for (int tick = from; tick < to; tick++) {
            current = next(current, ticks.get(tick), tick < heldTicks ? held : after);
        }
        return current;
    }

    private static float[] history(int ticks, int held, float speed, float after) {
        float[] history = new float[ticks];
        for (int tick = 0; tick < ticks; tick++) history[tick] = tick < held ? speed : after;
        return history;
    }

    /**
     * Exact equality, so any rounding difference fails the candidate.
     */
    private static boolean reaches(Start end, Point observed) {
        return end.x == observed.x && end.y == observed.y && end.z == observed.z;
    }

    /**
     * Binary search for the lowest rank whose speed is not below the argument; it relies on
     * speeds.at rising with rank. When every speed is below, it returns canonicalSize, and the
     * caller's upper clamp keeps the candidates in range.
     */
    private static long firstRankAtLeast(WheelSpeeds speeds, float speed) {
        long low = 0;
        long high = speeds.canonicalSize();
        while (low < high) {
            long middle = (low + high) >>> 1;
            if (speeds.at(middle) < speed) low = middle + 1;
            else high = middle;
        }
        return low;
    }
}
