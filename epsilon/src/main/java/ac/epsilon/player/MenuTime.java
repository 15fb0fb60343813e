/*
 * Tracks the possible clock values of a menu state as a difference-bound matrix, where
 * bounds[i][j] is an inclusive upper bound on x_i minus x_j, closed by Floyd-Warshall so that an
 * unsatisfiable state shows up as a negative diagonal. A Reading describes one clock sample, and
 * readings() turns it into one five-variable matrix per case by adding NEXT. sample, refresh,
 * clear, before and render then project those matrices back to four variables, choosing which
 * variables become the new selection and frontier. Nominal states also carry a nanosecond phase
 * range and a nanosecond server earliest time, and atFloor splits them so each part has one
 * millisecond floor, while union and contains let callers merge or prune the resulting
 * alternatives.
 */
package ac.epsilon.player;

import ac.epsilon.session.ClockPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Set of clock states kept as difference-bound matrices over the variables zero, last selection,
 * frontier and clock origin, plus a temporary next-sample variable while a reading is applied.
 *
 * <p>Nominal states also carry a nanosecond phase range and the server-side earliest time, and are
 * split so that each part has a single millisecond floor.
 */
public final class MenuTime {
    /** Millisecond domain of every finite clock variable. */
    public static final long MIN_MILLIS = -9_223_372_036_854L;
    public static final long MAX_MILLIS = 9_223_372_036_854L;
    // Keep every finite temporary and stored difference far from the unbounded sentinel.
    private static final long INFINITY = Long.MAX_VALUE / 4;
    /**
     * Indices of the matrix variables; ZERO is the constant reference, so bounds against it give
     * absolute ranges, and NEXT exists only in the five-variable matrices built while a reading is
     * applied.
     */
    private static final int ZERO = 0;
    private static final int SELECTION = 1;
    private static final int FRONTIER = 2;
    private static final int ORIGIN = 3;
    private static final int NEXT = 4;
    /**
     * Converts between the nanosecond times of nominal windows and the millisecond clock
     * variables.
     */
    private static final int NANOS_PER_MILLI = 1_000_000;

    /** Time interpretations consumed by this class. */
    public sealed interface Reading
            permits Bounds, NominalWindow, Offset, Absolute, Impossible {}
    /**
     * Reading with no possible sample; readings() maps it to no samples, so read-based operations
     * return no states.
     */
    public enum Impossible implements Reading { INSTANCE; }

    /**
     * An empty window (latest below earliest clamped at zero) gives Impossible, a nominal policy
     * keeps the window in nanoseconds with earliest clamped at zero, and otherwise only the full
     * millisecond domain is used, so the window's values do not constrain the sample; e.g.
     * earliest -5 and latest 10 under a nominal policy give NominalWindow(0, 10).
     */
    public static Reading reading(ClockPolicy policy, AttackInput.Window window) {
        if (window.latest() < Math.max(0L, window.earliest())) return Impossible.INSTANCE;
        if (policy.nominal()) {
            long earliest = Math.max(0L, window.earliest());
            return new NominalWindow(earliest, window.latest());
        }
        return new Bounds(MIN_MILLIS, MAX_MILLIS);
    }
    /** Inclusive millisecond bounds for the next sample. */
    public record Bounds(long minimum, long maximum) implements Reading {
        public Bounds { if (minimum > maximum) throw new IllegalArgumentException("empty bounds"); }
    }
    /** Nanosecond event window for a nominal clock. */
    public record NominalWindow(long earliest, long latest) implements Reading {
        public NominalWindow {
            if (earliest < 0 || latest < earliest) throw new IllegalArgumentException("event window");
        }
    }
    /** Fixes the next sample at a millisecond offset from the clock origin. */
    public record Offset(Reading reading, long millisFromOrigin) implements Reading {
        public Offset {
            Objects.requireNonNull(reading);
            // The accepted offset range is fixed and symmetric; values outside it are rejected
            // before any bound is written.
            if (millisFromOrigin < -27_670_116_110_566L || millisFromOrigin > 27_670_116_110_566L) {
                throw new IllegalArgumentException("clock offset exceeds the arithmetic domain");
            }
        }
    }
    /** Fixes the next sample at an absolute millisecond time. */
    public record Absolute(Reading reading, long millis) implements Reading {
        public Absolute {
            Objects.requireNonNull(reading);
            if (millis < MIN_MILLIS || millis > MAX_MILLIS) {
                throw new IllegalArgumentException("source getMillis range required");
            }
        }
    }
    /**
     * Result of render: states that keep their selection and states whose selection expired.
     */
    public record RenderChoices(List<MenuTime> retained, List<MenuTime> expired) {}
    /**
     * Coordinate of enumerated samples: ABSOLUTE is the sample's millisecond time, ORIGIN_OFFSET its
     * offset from the clock origin.
     */
    public enum Coordinate { ABSOLUTE, ORIGIN_OFFSET }
    /** Inclusive run of sample values. */
    public record Interval(long minimum, long maximum) {
        public Interval {
            if (minimum > maximum) throw new IllegalArgumentException("empty sample interval");
        }
        /**
         * Count of values in the run, e.g. 3 for [4, 6].
         */
        long size() { return maximum - minimum + 1; }
    }
    /** Possible sample values, kept as merged intervals instead of one entry per value. */
    public static final class Samples {
        /**
         * Source state and reading are kept so that a chosen rank can be replayed through
         * sample().
         */
        private final MenuTime source;
        private final Reading reading;
        private final Coordinate coordinate;
        /**
         * Sorted runs that neither overlap nor touch, as merged by samples().
         */
        private final List<Interval> intervals;
        private final long size;

        private Samples(MenuTime source, Reading reading, Coordinate coordinate,
                        List<Interval> intervals) {
            this.source = source;
            this.reading = reading;
            this.coordinate = coordinate;
            this.intervals = List.copyOf(intervals);
            long count = 0;
            // Summed with addExact, so an overflowing total throws ArithmeticException instead of
            // wrapping.
            for (Interval interval : intervals) count = Math.addExact(count, interval.size());
            this.size = count;
        }
        public long size() { return size; }
        public List<Interval> intervals() { return intervals; }
        /** Sample value for a zero-based rank. */
        public long value(long rank) {
            if (rank < 0 || rank >= size) throw new IndexOutOfBoundsException();
            // Walks the runs in order, subtracting each run's size until the rank falls inside
            // one; for runs [3, 5] and [9, 9], rank 3 skips the first run and returns 9.
            for (Interval interval : intervals) {
                if (rank < interval.size()) return interval.minimum + rank;
                rank -= interval.size();
            }
            // Unreachable because rank was checked against the summed size.
            throw new AssertionError();
        }
        /** Reading that fixes the sample at the given rank. */
        public Reading reading(long rank) {
            long value = value(rank);
            // Wraps the original reading so the value pins NEXT in the same coordinate it was
            // enumerated in.
            return coordinate == Coordinate.ABSOLUTE
                    ? new Absolute(reading, value) : new Offset(reading, value);
        }
        /**
         * Applies the pinned reading to the source state, keeping its selection.
         */
        public List<MenuTime> select(long rank) { return source.sample(reading(rank)); }
    }

    /**
     * Millisecond range of a cell with the smallest and largest nanosecond remainder allowed in
     * it.
     */
    private record MillisecondCell(long low, long high, int offsetLow, int offsetHigh) {}
    /**
     * Millisecond cells of the sample time with the range of the nanosecond remainder in each:
     * the minimum, negative values, zero, positive values and the maximum.
     */
    private static final List<MillisecondCell> CELLS = List.of(
            new MillisecondCell(MIN_MILLIS, MIN_MILLIS, -775_808, 0),
            new MillisecondCell(MIN_MILLIS + 1, -1, -999_999, 0),
            new MillisecondCell(0, 0, -999_999, 999_999),
            new MillisecondCell(1, MAX_MILLIS - 1, 0, 999_999),
            new MillisecondCell(MAX_MILLIS, MAX_MILLIS, 0, 775_807));

    /**
     * Five-variable matrix for one case of a reading, with the phase range and server earliest
     * time that case holds for.
     */
    private record Sample(long[][] bounds, int phaseLow, int phaseHigh, long serverEarliest) {}
    /** Case of a floor division: exact, or the origin on the negative or nonnegative side. */
    private enum FloorSign { WHOLE_MILLISECOND, NEGATIVE, NONNEGATIVE }

    /**
     * closed(), clear() and the expired states of render are inactive with the selection fixed at
     * zero; render leaves inactive states unchanged.
     */
    private final boolean active;
    /**
     * Set once a nominal reading has been applied or nominalClock is called; only nominal states
     * are split by atFloor.
     */
    private final boolean nominal;
    /**
     * Matrix over ZERO, SELECTION, FRONTIER and ORIGIN, where INFINITY means no bound; the
     * frontier row is cleared by frontier() on construction.
     */
    private final long[][] bounds;
    /**
     * Inclusive nanosecond phase range of a nominal state; non-nominal states keep the full 0 to
     * 999_999.
     */
    private final int phaseLow;
    private final int phaseHigh;
    /**
     * Nanosecond lower bound on the server-side time, starting at zero and raised by after() and
     * nominal readings.
     */
    private final long serverEarliest;
    /**
     * Cached once: hash short-circuits equals, and boundsHash short-circuits the deep matrix
     * comparison in union.
     */
    private final int hash;
    private final int boundsHash;

    private MenuTime(boolean active, long[][] bounds) {
        // Non-nominal states carry the full phase range and a zero server earliest time.
        this(active, false, bounds, 0, 999_999, 0);
    }

    private MenuTime(boolean active, boolean nominal, long[][] bounds,
                     int phaseLow, int phaseHigh, long serverEarliest) {
        this.active = active;
        this.nominal = nominal;
        // frontier() drops any upper bound on the frontier, so the stored matrix keeps only its
        // lower bounds, and both hashes are taken from that result.
        this.bounds = frontier(bounds);
        this.phaseLow = phaseLow;
        this.phaseHigh = phaseHigh;
        this.serverEarliest = serverEarliest;
        this.boundsHash = Arrays.deepHashCode(this.bounds);
        this.hash = Objects.hash(active, nominal, phaseLow, phaseHigh,
                serverEarliest, boundsHash);
    }

    /** Active state with any selection not after the frontier. */
    public static MenuTime inherited() {
        // Selection and frontier each span the full domain, with the selection not after the
        // frontier; close() is expected to succeed for these constraints, and the AssertionError
        // guards that.
        long[][] bounds = unconstrained(4);
        range(bounds, SELECTION, MIN_MILLIS, MAX_MILLIS);
        range(bounds, FRONTIER, MIN_MILLIS, MAX_MILLIS);
        bound(bounds, SELECTION, FRONTIER, 0); // selection <= frontier.
        if (!close(bounds)) throw new AssertionError();
        return new MenuTime(true, bounds);
    }

    /** Inactive state with the selection fixed at zero. */
    public static MenuTime closed() {
        long[][] bounds = unconstrained(4);
        range(bounds, SELECTION, 0, 0);
        range(bounds, FRONTIER, MIN_MILLIS, MAX_MILLIS);
        if (!close(bounds)) throw new AssertionError();
        return new MenuTime(false, bounds);
    }

    /** This state with nominal clock arithmetic enabled. */
    MenuTime nominalClock() {
        return nominal ? this
                : new MenuTime(active, true, bounds, phaseLow, phaseHigh, serverEarliest);
    }

    public boolean active() { return active; }
    /**
     * Reads the selection's range from the ZERO row and column: x_0 - sel <= b gives sel >= -b.
     */
    public Bounds lastSelection() { return new Bounds(-bounds[ZERO][SELECTION], bounds[SELECTION][ZERO]); }

    /** Restricts the last selection to at least the given value; empty if nothing remains. */
    Optional<MenuTime> selectionAtLeast(long selected) {
        // When the lower bound is already at least selected, the constraint adds nothing, so the
        // same state is returned.
        if (selected <= -bounds[ZERO][SELECTION]) return Optional.of(this);
        // A value above the domain can never be met, so no matrix is built.
        if (selected > MAX_MILLIS) return Optional.empty();
        long[][] next = copy(bounds);
        // Encodes 0 - selection <= -selected, i.e. selection >= selected; close() then reports
        // whether any state is left.
        bound(next, ZERO, SELECTION, -selected);
        return close(next)
                ? Optional.of(new MenuTime(active, nominal, next, phaseLow, phaseHigh, serverEarliest))
                : Optional.empty();
    }

    /** Conservative check that every state of other is also a state of this. */
    boolean contains(MenuTime other) {
        if (this == other) return true;
        // Differing flags, a narrower phase range or a later server earliest time on this side
        // mean other has states this lacks.
        if (active != other.active || nominal != other.nominal || phaseLow > other.phaseLow
                || phaseHigh < other.phaseHigh || serverEarliest > other.serverEarliest) {
            return false;
        }
        // An upper bound at least as loose on every difference admits every point that other
        // admits.
        for (int i = 0; i < bounds.length; i++) {
            for (int j = 0; j < bounds.length; j++) {
                if (bounds[i][j] < other.bounds[i][j]) return false;
            }
        }
        return true;
    }

    /** Raises the server-side earliest time and splits nominal states at their floors. */
    public List<MenuTime> after(long selected) {
        // Already as late or later: nothing changes and no split is needed.
        if (selected <= serverEarliest) return List.of(this);
        return new MenuTime(active, nominal, bounds, phaseLow, phaseHigh, selected).atFloor();
    }

    // Splits a nominal state by phase so that each part has a single millisecond floor of
    // serverEarliest plus phase, and by the sign of the origin where the division is inexact.
    private List<MenuTime> atFloor() {
        if (!nominal) return List.of(this);
        // Cuts start the phase range, end one past it, and mark the phase where serverEarliest
        // plus phase is a whole millisecond and the phase after it, so that exact phase forms its
        // own segment.
        TreeSet<Integer> cuts = new TreeSet<>();
        cuts.add(phaseLow);
        cuts.add(phaseHigh + 1);
        // Phase that brings serverEarliest to a whole millisecond; e.g. serverEarliest 2_500_000
        // gives 500_000.
        int zero = (int) ((NANOS_PER_MILLI - serverEarliest % NANOS_PER_MILLI) % NANOS_PER_MILLI);
        if (zero > phaseLow && zero <= phaseHigh) cuts.add(zero);
        if (zero + 1 > phaseLow && zero + 1 <= phaseHigh) cuts.add(zero + 1);

        List<MenuTime> result = new ArrayList<>();
        Integer previous = null;
        // Consecutive cuts bound each segment; with serverEarliest 2_500_000 and phases 0 to
        // 999_999 the segments are [0, 499_999] with floor 2, the single exact phase 500_000 with
        // quotient 3, and [500_001, 999_999] with floor 3.
        for (int end : cuts) {
            if (previous != null) {
                int low = previous;
                int high = end - 1;
                // The floor is the same across a segment, so it is computed from the low phase
                // while keeping whole milliseconds and remainder apart.
                long residue = serverEarliest % NANOS_PER_MILLI + low;
                long quotient = serverEarliest / NANOS_PER_MILLI + residue / NANOS_PER_MILLI;
                // An exact millisecond needs no sign case; an inexact one becomes two states, one
                // per sign constraint on the origin.
                if (residue % NANOS_PER_MILLI == 0) {
                    floorZone(result, low, high, quotient, FloorSign.WHOLE_MILLISECOND);
                } else {
                    floorZone(result, low, high, quotient, FloorSign.NONNEGATIVE);
                    floorZone(result, low, high, quotient, FloorSign.NEGATIVE);
                }
            }
            previous = end;
        }
        return List.copyOf(result);
    }

    // Constrains the origin's sign for the case and keeps the frontier at least the floor
    // quotient after the origin.
    private void floorZone(List<MenuTime> result, int low, int high, long quotient, FloorSign sign) {
        long[][] next = copy(bounds);
        switch (sign) {
            // NEGATIVE requires origin <= -quotient - 1 and NONNEGATIVE requires origin >=
            // -quotient, so the two cases are disjoint and together cover every integer origin.
            case NEGATIVE -> bound(next, ORIGIN, ZERO, -quotient - 1);
            case NONNEGATIVE -> bound(next, ZERO, ORIGIN, quotient);
            case WHOLE_MILLISECOND -> {}
        }
        // In the negative case the required gap grows by one; the constraint origin - frontier <=
        // -floor means frontier >= origin + floor, and cases that become empty are dropped.
        long floor = sign == FloorSign.NEGATIVE ? quotient + 1 : quotient;
        bound(next, ORIGIN, FRONTIER, -floor);
        if (close(next)) result.add(new MenuTime(active, true, next, low, high, serverEarliest));
    }

    /** Unite only polyhedra that remain represented by a single DBM. */
    Optional<MenuTime> union(MenuTime other) {
        // States with different flags or server earliest times are never merged.
        if (active != other.active || nominal != other.nominal || serverEarliest != other.serverEarliest) {
            return Optional.empty();
        }
        // Identical matrices merge when the phase ranges overlap or touch, e.g. [0, 9] and [10,
        // 20] give [0, 20]; long arithmetic keeps phaseHigh + 1 from overflowing.
        if (boundsHash == other.boundsHash && Arrays.deepEquals(bounds, other.bounds)
                && phaseLow <= other.phaseHigh + 1L && other.phaseLow <= phaseHigh + 1L) {
            return Optional.of(new MenuTime(active, nominal, bounds,
                    Math.min(phaseLow, other.phaseLow),
                    Math.max(phaseHigh, other.phaseHigh), serverEarliest));
        }
        // Otherwise the phase ranges must match exactly, and the matrices are joined through their
        // entrywise hull.
        if (phaseLow != other.phaseLow || phaseHigh != other.phaseHigh) return Optional.empty();

        long[][] hull = new long[bounds.length][bounds.length];
        for (int i = 0; i < bounds.length; i++) {
            for (int j = 0; j < bounds.length; j++) {
                hull[i][j] = Math.max(bounds[i][j], other.bounds[i][j]);
            }
        }
        // The hull is exact only if none of its points breaks a bound of both inputs. For each
        // bound (i,j) of this loosened by the hull and each bound (k,l) of other loosened by it,
        // left and right encode breaking them as x_j - x_i <= left and x_l - x_k <= right; if the
        // cycle through j, i, l, k using the hull's bounds is not negative, such a point may
        // exist, so the merge is refused.
        for (int i = 0; i < bounds.length; i++) {
            for (int j = 0; j < bounds.length; j++) {
                if (hull[i][j] <= bounds[i][j]) continue;
                long left = -bounds[i][j] - 1;
                for (int k = 0; k < bounds.length; k++) {
                    for (int l = 0; l < bounds.length; l++) {
                        if (hull[k][l] <= other.bounds[k][l]) continue;
                        long right = -other.bounds[k][l] - 1;
                        // An unbounded hull entry leaves the cycle unbounded, so it also counts as
                        // a possible counterexample and keeps INFINITY out of the sum.
                        if (hull[i][l] == INFINITY || hull[k][j] == INFINITY
                                || left + hull[i][l] + right + hull[k][j] >= 0) {
                            return Optional.empty();
                        }
                    }
                }
            }
        }
        return Optional.of(new MenuTime(active, nominal, hull, phaseLow, phaseHigh, serverEarliest));
    }

    /** States after the sample given by the reading, with the selection kept. */
    public List<MenuTime> sample(Reading reading) {
        // The sample becomes the new frontier, while the current selection stays in place.
        return read(reading, active, SELECTION);
    }

    /** Enumerates the possible sample values of the reading in the given coordinate. */
    public Samples samples(Reading reading, Coordinate coordinate) {
        Objects.requireNonNull(reading);
        Objects.requireNonNull(coordinate);
        List<Interval> intervals = new ArrayList<>();
        // ABSOLUTE measures NEXT against the ZERO variable, ORIGIN_OFFSET against the clock
        // origin.
        int origin = coordinate == Coordinate.ABSOLUTE ? ZERO : ORIGIN;
        for (Sample sample : readings(reading)) {
            // origin - next <= lower gives next - origin >= -lower, so each case contributes
            // [-lower, upper].
            long lower = sample.bounds[origin][NEXT];
            long upper = sample.bounds[NEXT][origin];
            if (lower == INFINITY || upper == INFINITY) {
                throw new IllegalArgumentException(
                        "a relative sample needs an established clock origin");
            }
            intervals.add(new Interval(-lower, upper));
        }
        // Sorting by minimum lets one pass merge overlapping or touching runs; e.g. [1, 3], [4,
        // 6], [8, 9] become [1, 6] and [8, 9].
        intervals.sort(Comparator.comparingLong(Interval::minimum));
        List<Interval> merged = new ArrayList<>();
        for (Interval interval : intervals) {
            if (!merged.isEmpty() && interval.minimum <= merged.getLast().maximum + 1) {
                Interval previous = merged.removeLast();
                merged.add(new Interval(
                        previous.minimum, Math.max(previous.maximum, interval.maximum)));
            } else {
                merged.add(interval);
            }
        }
        return new Samples(this, reading, coordinate, merged);
    }

    /** Active states after the sample, with the sample as the new selection. */
    public List<MenuTime> refresh(Reading reading) {
        // Projecting NEXT into the selection slot makes the sample both the new selection and the
        // new frontier.
        return read(reading, true, NEXT);
    }

    /** Inactive states after the sample, with the selection reset to zero. */
    public List<MenuTime> clear(Reading reading) {
        // Projecting ZERO into the selection slot fixes the selection at zero.
        return read(reading, false, ZERO);
    }

    private List<MenuTime> read(Reading reading, boolean active, int selection) {
        List<MenuTime> result = new ArrayList<>();
        for (Sample sample : readings(reading)) {
            // Each case is projected onto ZERO, selection, NEXT, ORIGIN, so NEXT becomes the
            // frontier; the result is nominal if this state or the reading is, and atFloor then
            // splits it by millisecond floor.
            MenuTime next = project(active, nominal || nominalReading(reading), sample.bounds,
                    sample.phaseLow, sample.phaseHigh, sample.serverEarliest,
                    ZERO, selection, NEXT, ORIGIN);
            result.addAll(next.atFloor());
        }
        return List.copyOf(result);
    }

    /** Nominal states for a sample within the window, keeping the current frontier. */
    public List<MenuTime> before(NominalWindow window) {
        // Unlike read, the frontier slot keeps FRONTIER and NEXT is dropped, and the state's own
        // serverEarliest is kept instead of the window's raised value.
        return nominalSamples(window).stream()
                .flatMap(sample -> project(active, true, sample.bounds, sample.phaseLow,
                        sample.phaseHigh, serverEarliest, ZERO, SELECTION, FRONTIER, ORIGIN)
                                .atFloor().stream())
                .toList();
    }

    /**
     * Splits active states after the sample into those whose selection is less than 5000 ms before
     * it and those whose selection expired, which become inactive with the selection reset.
     */
    public RenderChoices render(Reading reading) {
        // Inactive states have no selection to expire and are returned as retained.
        if (!active) return new RenderChoices(List.of(this), List.of());
        List<MenuTime> retained = new ArrayList<>();
        List<MenuTime> expired = new ArrayList<>();
        boolean fixed = nominal || nominalReading(reading);
        for (Sample sample : readings(reading)) {
            // Copied because sample.bounds is tightened in place for the expired case below.
            long[][] current = copy(sample.bounds);
            // Integer times make next - selection <= 4999 and next - selection >= 5000 an exact
            // split; e.g. selection 1000 is retained for a sample at 5999 and expired at 6000.
            bound(current, NEXT, SELECTION, 5_000 - 1);
            if (close(current)) {
                retained.addAll(project(true, fixed, current, sample.phaseLow, sample.phaseHigh,
                        sample.serverEarliest, ZERO, SELECTION, NEXT, ORIGIN).atFloor());
            }
            // The sample matrix comes fresh from readings(), so it can be tightened in place here.
            bound(sample.bounds, SELECTION, NEXT, -5_000);
            if (close(sample.bounds)) {
                expired.addAll(project(false, fixed, sample.bounds, sample.phaseLow,
                        sample.phaseHigh, sample.serverEarliest, ZERO, ZERO, NEXT, ORIGIN)
                        .atFloor());
            }
        }
        return new RenderChoices(List.copyOf(retained), List.copyOf(expired));
    }

    private List<Sample> readings(Reading reading) {
        // Each case yields one matrix per surviving case; Offset and Absolute first expand their
        // inner reading, then pin NEXT and drop cases that become empty.
        return switch (reading) {
            case Impossible _ -> List.of();
            case NominalWindow window -> nominalSamples(window);
            case Bounds sample -> {
                List<Sample> result = new ArrayList<>();
                // Splitting this state by floor first gives each generated sample a single phase
                // segment.
                for (MenuTime source : atFloor()) {
                    long[][] generated = source.next(sample);
                    if (generated != null) result.add(new Sample(generated, source.phaseLow,
                            source.phaseHigh, source.serverEarliest));
                }
                yield result;
            }
            case Offset offset -> {
                List<Sample> result = new ArrayList<>();
                for (Sample sample : readings(offset.reading)) {
                    // Two opposite bounds fix next - origin to exactly the offset.
                    bound(sample.bounds, NEXT, ORIGIN, offset.millisFromOrigin);
                    bound(sample.bounds, ORIGIN, NEXT, -offset.millisFromOrigin);
                    if (close(sample.bounds)) result.add(sample);
                }
                yield result;
            }
            case Absolute absolute -> {
                List<Sample> result = new ArrayList<>();
                for (Sample sample : readings(absolute.reading)) {
                    range(sample.bounds, NEXT, absolute.millis, absolute.millis);
                    if (close(sample.bounds)) result.add(sample);
                }
                yield result;
            }
        };
    }

    /**
     * Nominal if a NominalWindow appears anywhere in the chain of wrapped readings.
     */
    private static boolean nominalReading(Reading reading) {
        return reading instanceof NominalWindow
                || reading instanceof Offset offset && nominalReading(offset.reading)
                || reading instanceof Absolute absolute && nominalReading(absolute.reading);
    }

    private List<Sample> nominalSamples(NominalWindow window) {
        // The window's lower end is raised to the server earliest time; if that passes the
        // window's end, no sample is possible.
        long earliest = Math.max(window.earliest, serverEarliest);
        if (earliest > window.latest) return List.of();
        List<Sample> samples = new ArrayList<>();
        // Each cell is handled separately, so the remainder range used in the millisecond bounds
        // stays fixed within it.
        for (MillisecondCell cell : CELLS) {
            TreeSet<Integer> cuts = new TreeSet<>();
            cuts.add(phaseLow);
            cuts.add(phaseHigh + 1);
            // One cut per bound suffices: the phase range is narrower than a millisecond, so each
            // rounded difference changes at most once across it.
            cut(cuts, earliest, cell.offsetHigh, true);
            cut(cuts, window.latest, cell.offsetLow, false);
            Integer previous = null;
            for (int end : cuts) {
                if (previous != null) {
                    int low = previous;
                    int high = end - 1;
                    long[][] generated = extended();
                    range(generated, NEXT, cell.low, cell.high);
                    bound(generated, FRONTIER, NEXT, 0); // next >= frontier.
                    // Both rounded bounds are constant within a segment, so they are taken at the
                    // low phase; the lower bound uses the cell's largest remainder with a ceiling
                    // and the upper its smallest remainder with a floor, giving the widest
                    // millisecond range over the cell.
                    long earliestMillis = difference(earliest, low, cell.offsetHigh, true);
                    long latest = difference(window.latest, low, cell.offsetLow, false);
                    // Encodes earliestMillis <= next - origin <= latest.
                    bound(generated, ORIGIN, NEXT, -earliestMillis);
                    bound(generated, NEXT, ORIGIN, latest);
                    // The sample records the raised earliest as its server earliest time.
                    if (close(generated)) samples.add(new Sample(generated, low, high, earliest));
                }
                previous = end;
            }
        }
        return samples;
    }

    // Adds the first phase at which the rounded millisecond difference changes, if it changes.
    private void cut(TreeSet<Integer> cuts, long source, int offset, boolean ceiling) {
        // The rounded difference never decreases as the phase grows, so equal ends mean no change;
        // otherwise a binary search over phaseLow + 1 to phaseHigh finds the first phase whose
        // value differs from the one at phaseLow.
        long first = difference(source, phaseLow, offset, ceiling);
        if (first == difference(source, phaseHigh, offset, ceiling)) return;
        int low = phaseLow + 1;
        int high = phaseHigh;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (difference(source, middle, offset, ceiling) == first) low = middle + 1;
            else high = middle;
        }
        cuts.add(low);
    }

    private static long difference(long source, int phase, int offset, boolean ceiling) {
        // Rounds (source + phase - offset) / 1_000_000 up or down by splitting source into whole
        // milliseconds and a remainder, so the nanosecond sum is never formed; for source
        // 2_500_000 with phase and offset zero, the ceiling gives 3 and the floor 2.
        long fraction = source % NANOS_PER_MILLI + phase - offset;
        fraction = ceiling ? -Math.floorDiv(-fraction, NANOS_PER_MILLI)
                : Math.floorDiv(fraction, NANOS_PER_MILLI);
        return source / NANOS_PER_MILLI + fraction;
    }

    /** Whether the given selection and sample times satisfy the bounds of the first three variables. */
    boolean permitsNextSample(long selection, long next) {
        // Values outside the domain are rejected before any difference is checked.
        if (selection < MIN_MILLIS || selection > MAX_MILLIS
                || next < MIN_MILLIS || next > MAX_MILLIS) return false;
        // The three values stand for ZERO, SELECTION and FRONTIER in index order, so next is
        // checked against the frontier's bounds, and each pairwise difference must lie within its
        // matrix entry.
        long[] values = { ZERO, selection, next };
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values.length; j++) {
                if (values[i] - values[j] > bounds[i][j]) return false;
            }
        }
        return true;
    }

    private long[][] next(Bounds sample) {
        Objects.requireNonNull(sample);
        // The requested bounds are clamped to the domain; an interval left empty by clamping gives
        // null instead of throwing.
        long minimum = Math.max(sample.minimum(), MIN_MILLIS);
        long maximum = Math.min(sample.maximum(), MAX_MILLIS);
        if (minimum > maximum) return null;
        long[][] generated = extended();
        range(generated, NEXT, minimum, maximum);
        bound(generated, FRONTIER, NEXT, 0); // next >= frontier.
        // Also null when the new constraints contradict the state.
        return close(generated) ? generated : null;
    }

    /**
     * Copies the 4x4 state into the top-left of a 5x5 matrix, leaving NEXT unbounded against every
     * variable.
     */
    private long[][] extended() {
        long[][] generated = unconstrained(5);
        for (int i = 0; i < 4; i++) System.arraycopy(bounds[i], 0, generated[i], 0, 4);
        return generated;
    }

    /**
     * Builds the matrix of the listed variables in the listed order, so slot i of the result takes
     * the role of variables[i]; e.g. ZERO, ZERO, NEXT, ORIGIN repeats ZERO so the new selection
     * equals zero.
     */
    private static MenuTime project(
            boolean active, boolean nominal, long[][] source, int phaseLow, int phaseHigh,
            long serverEarliest, int... variables) {
        long[][] next = new long[variables.length][variables.length];
        for (int i = 0; i < variables.length; i++) {
            for (int j = 0; j < variables.length; j++) {
                next[i][j] = source[variables[i]][variables[j]];
            }
        }
        return new MenuTime(active, nominal, next, phaseLow, phaseHigh, serverEarliest);
    }

    // Drops every upper bound on the frontier, keeping only its lower bounds.
    private static long[][] frontier(long[][] bounds) {
        // Any finite upper bound triggers a reset of the whole row; with none, the array is
        // returned as is without copying.
        for (int variable = 0; variable < bounds.length; variable++) {
            if (variable != FRONTIER && bounds[FRONTIER][variable] != INFINITY) {
                long[][] next = copy(bounds);
                Arrays.fill(next[FRONTIER], INFINITY);
                next[FRONTIER][FRONTIER] = 0;
                return next;
            }
        }
        return bounds;
    }

    /**
     * Every difference is unbounded except each variable against itself, which is zero.
     */
    private static long[][] unconstrained(int size) {
        long[][] bounds = new long[size][size];
        for (int i = 0; i < size; i++) {
            Arrays.fill(bounds[i], INFINITY);
            bounds[i][i] = 0;
        }
        return bounds;
    }

    private static long[][] copy(long[][] source) {
        long[][] result = new long[source.length][];
        for (int i = 0; i < source.length; i++) result[i] = source[i].clone();
        return result;
    }

    /**
     * Expresses minimum <= x <= maximum as two differences against ZERO.
     */
    private static void range(long[][] bounds, int variable, long minimum, long maximum) {
        bound(bounds, variable, ZERO, maximum);
        bound(bounds, ZERO, variable, -minimum);
    }

    private static void bound(long[][] bounds, int left, int right, long value) {
        // Only tightens: a looser value leaves the entry unchanged.
        bounds[left][right] = Math.min(bounds[left][right], value);
    }

    /**
     * Floyd-Warshall shortest paths over the bounds, updated in place; skipping INFINITY keeps the
     * sentinel out of the sums.
     */
    private static boolean close(long[][] bounds) {
        for (int k = 0; k < bounds.length; k++) {
            for (int i = 0; i < bounds.length; i++) {
                if (bounds[i][k] == INFINITY) continue;
                for (int j = 0; j < bounds.length; j++) {
                    if (bounds[k][j] != INFINITY) {
                        bounds[i][j] = Math.min(bounds[i][j], bounds[i][k] + bounds[k][j]);
                    }
                }
            }
            // A negative diagonal entry means a negative cycle, so the constraints are
            // unsatisfiable; checking after each pivot stops early and leaves the matrix partly
            // updated.
            for (int i = 0; i < bounds.length; i++) if (bounds[i][i] < 0) return false;
        }
        return true;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        // The cached hash is compared first so states whose hashes differ are rejected before the
        // deep matrix comparison.
        return other instanceof MenuTime that
                && hash == that.hash
                && active == that.active && nominal == that.nominal
                && phaseLow == that.phaseLow && phaseHigh == that.phaseHigh
                && serverEarliest == that.serverEarliest
                && Arrays.deepEquals(bounds, that.bounds);
    }

    @Override public int hashCode() { return hash; }
}
