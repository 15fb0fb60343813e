/*
 * Tracks, as a set of symbolic regions, every menu state still consistent with what has been seen.
 * In each region the list length is 6 * LAST + tail, and a growing set of page variables is
 * related by difference bounds. Transitions (page, right, leftWithoutActivation, leftThenActivate)
 * append a page variable to every region and make it current, while present, absent, enabled and
 * observe narrow the regions with facts about single rows. Each operation returns a new instance,
 * or null once no region survives. contains tests subsumption between instances, compact renumbers
 * variables down to those still needed, and permits checks one concrete length and page.
 */
package ac.epsilon.player;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class MenuPages {
    static final long MAX_LENGTH = Integer.MAX_VALUE;
    /**
     * The LAST value for a length of MAX_LENGTH under the formula in permits: (2147483647 - 2) / 6
     * = 357913940.
     */
    static final long MAX_PAGE = (MAX_LENGTH - 2) / 6;

    /**
     * Variable 0 is the origin that range measures against. Variable 1 holds the index of the last
     * page.
     */
    private static final int ZERO = 0;
    private static final int LAST = 1;
    /**
     * INF marks an absent bound. LARGE caps the results of floor so that sums of bounds stay far
     * below INF and fit in a long.
     */
    private static final long INF = 1L << 60;
    private static final long LARGE = 1L << 40;
    private static final BigInteger SIX = BigInteger.valueOf(6);
    /**
     * TWO_63 shifts a signed 64-bit half into 0..2^64-1. UUID_MAX is the largest value rank can
     * return.
     */
    private static final BigInteger TWO_63 = BigInteger.ONE.shiftLeft(63);
    private static final BigInteger UUID_MAX = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);

    /**
     * Alternatives, any of which may hold. All their matrices share one size because each
     * transition appends a variable to every region alike.
     */
    private final List<Region> regions;
    private final int current;
    private final boolean alwaysEnabled;
    /**
     * Rows seen with a UUID, at most one entry per UUID; modes records rows whose enabled state is
     * known.
     */
    private final List<Observed> observed;
    private final List<Mode> modes;
    private final int hash;

    private MenuPages(List<Region> regions, int current, boolean alwaysEnabled, List<Observed> observed, List<Mode> modes) {
        // Duplicates are dropped with order kept. Matrices compare by content, so identical
        // regions produced by splits collapse.
        this.regions = List.copyOf(new LinkedHashSet<>(regions));
        this.current = current;
        this.alwaysEnabled = alwaysEnabled;
        this.observed = observed;
        this.modes = modes;
        hash = Objects.hash(this.regions, current, alwaysEnabled, observed, modes);
    }

    /**
     * States where the current page is 0 and the length is at least minLength.
     */
    static MenuPages first(boolean alwaysEnabled, long minLength) {
        return initial(alwaysEnabled, minLength, false);
    }

    /**
     * States where the current page is from 1 to MAX_PAGE, with no lower bound on length. Tails 0
     * and 1 fail here because their LAST is pinned to 0 and current may not exceed LAST.
     */
    static MenuPages later(boolean alwaysEnabled) {
        return initial(alwaysEnabled, 0, true);
    }

    private static MenuPages initial(boolean alwaysEnabled, long minLength, boolean later) {
        var regions = new java.util.ArrayList<Region>();
        // Variable 2 starts out as the current page.
        for (int tail = 0; tail <= 7; tail++) {
            var constraints = new Matrix(3);
            // Ceiling of (minLength - tail) / 6, the smallest LAST giving 6 * LAST + tail >=
            // minLength. For example, minLength 10 with tail 4 gives 1, and with tail 0 gives 2.
            long minPage = Math.max(0, -Math.floorDiv(tail - minLength, 6));
            // Lengths 0 and 1 only occur with LAST 0. For tail 0 and minLength 10 the range is
            // 2..0, so that region is dropped.
            long maxPage = tail < 2 ? 0 : Math.floorDiv(MAX_LENGTH - tail, 6);
            if (constraints.range(LAST, minPage, maxPage) && constraints.range(2, later ? 1 : 0, later ? MAX_PAGE : 0) && constraints.bound(2, LAST, 0)) {
                regions.add(new Region(tail, constraints));
            }
        }
        return create(regions, 2, alwaysEnabled, List.of(), List.of());
    }

    /**
     * Null is what every transition returns when it leaves no consistent region.
     */
    private static MenuPages create(List<Region> regions, int current, boolean alwaysEnabled, List<Observed> observed, List<Mode> modes) {
        return regions.isEmpty() ? null : new MenuPages(regions, current, alwaysEnabled, observed, modes);
    }

    int current() {
        return current;
    }

    long row(int slot) {
        return token(current(), slot);
    }

    /**
     * Packs a variable and a slot 0..7 into one row, so variable 3 and slot 5 give 29, and 29 / 8
     * = 3, 29 % 8 = 5 undo it. Other methods read the row's list position as 6 * page + slot.
     */
    static long token(int variable, int slot) {
        if (variable < 0 || slot < 0 || slot > 7) throw new IllegalArgumentException();
        return (long) variable * 8 + slot;
    }

    static int variable(long row) {
        return Math.toIntExact(row / 8);
    }

    static int slot(long row) {
        return (int) (row % 8);
    }

    /**
     * Keeps regions, rows and modes, and replaces only the flag that enabled checks before any
     * recorded mode.
     */
    MenuPages withAvailability(boolean alwaysEnabled) {
        return new MenuPages(regions, current(), alwaysEnabled, observed, modes);
    }

    MenuPages currentPage(long minPage, long maxPage) {
        return pageVariable(current(), minPage, maxPage);
    }

    /**
     * Narrows one variable to minPage..maxPage on a copy of each region, dropping regions where
     * this contradicts their bounds.
     */
    MenuPages pageVariable(int page, long minPage, long maxPage) {
        var next = new java.util.ArrayList<Region>();
        for (var old : regions) {
            var bounds = old.bounds.copy();
            if (bounds.range(page, minPage, maxPage)) {
                next.add(new Region(old.tail, bounds));
            }
        }
        return create(next, current(), alwaysEnabled, observed, modes);
    }

    /**
     * Adds a variable equal to current + sign, within 0..LAST, and makes it current. Sign -1 from
     * current 0 leaves no region, so the result is null.
     */
    MenuPages page(int sign) {
        if (sign != -1 && sign != 1) throw new IllegalArgumentException();
        var next = new java.util.ArrayList<Region>();
        // The new variable takes the next free index, which relies on all regions having the same
        // size.
        int page = regions.getFirst().bounds.size();
        for (var old : regions) {
            var bounds = old.bounds.append();
            if (bounds.range(page, 0, MAX_PAGE) && bounds.bound(page, LAST, 0) && bounds.bound(page, current(), sign) && bounds.bound(current(), page, -sign)) {
                next.add(new Region(old.tail, bounds));
            }
        }
        return create(next, page, alwaysEnabled, observed, modes);
    }

    /**
     * The new page either lies strictly before the last page at left..right pages ahead, or is the
     * last page itself when that is at most right pages ahead. Each old region can therefore yield
     * two new ones.
     */
    MenuPages right(long left, long right) {
        if (left < 1 || left > right) throw new IllegalArgumentException();
        var next = new java.util.ArrayList<Region>();
        int page = regions.getFirst().bounds.size();
        for (var old : regions) {
            var partial = old.bounds.append();
            if (partial.bound(page, current(), right) && partial.bound(current(), page, -left) && partial.bound(page, LAST, -1)) {
                next.add(new Region(old.tail, partial));
            }
            var full = old.bounds.append();
            if (full.bound(page, LAST, 0) && full.bound(LAST, page, 0) && full.bound(LAST, current(), right)) {
                next.add(new Region(old.tail, full));
            }
        }
        return create(next, page, alwaysEnabled, observed, modes);
    }

    /**
     * Adds a page left..right below the current one and not below 0. There is no case that lands
     * on a boundary page, so a move past page 0 yields no region.
     */
    MenuPages leftWithoutActivation(long left, long right) {
        var next = new java.util.ArrayList<Region>();
        int page = regions.getFirst().bounds.size();
        for (var old : regions) {
            var bounds = old.bounds.append();
            if (bounds.range(page, 0, MAX_PAGE) && bounds.bound(current(), page, right) && bounds.bound(page, current(), -left)) {
                next.add(new Region(old.tail, bounds));
            }
        }
        return create(next, page, alwaysEnabled, observed, modes);
    }

    /**
     * Keeps only states whose current page is at most right - 1, then makes ZERO the current
     * variable, so the current page is 0.
     */
    MenuPages leftThenActivate(long right) {
        var zero = currentPage(0, right - 1);
        return zero == null ? null : new MenuPages(zero.regions, ZERO, alwaysEnabled, observed, modes);
    }

    /**
     * Requires the row's position to lie inside the list: 6 * page + slot <= 6 * LAST + tail - 1.
     * For tail 3 and slot 5 this is page - LAST <= floor(-3 / 6) = -1.
     */
    MenuPages present(long row) {
        int page = variable(row);
        int slot = slot(row);
        var next = new java.util.ArrayList<Region>();
        for (var old : regions) {
            var bounds = old.bounds.copy();
            if (bounds.bound(page, LAST, Math.floorDiv(old.tail - 1L - slot, 6))) {
                next.add(new Region(old.tail, bounds));
            }
        }
        return create(next, current(), alwaysEnabled, observed, modes);
    }

    /**
     * Requires 6 * LAST + tail <= 6 * page + slot, so the row is at or past the end. For slot 0
     * and tail 2 this gives LAST - page <= floor(-2 / 6) = -1.
     */
    MenuPages absent(long row) {
        int page = variable(row);
        int slot = slot(row);
        var next = new java.util.ArrayList<Region>();
        for (var old : regions) {
            var bounds = old.bounds.copy();
            if (bounds.bound(LAST, page, Math.floorDiv((long) slot - old.tail, 6))) {
                next.add(new Region(old.tail, bounds));
            }
        }
        return create(next, current(), alwaysEnabled, observed, modes);
    }

    /**
     * With alwaysEnabled only true is consistent. A row token already recorded must repeat its
     * earlier value.
     */
    MenuPages enabled(long row, boolean enabled) {
        if (alwaysEnabled) {
            return enabled ? this : null;
        }
        for (var known : modes) {
            if (known.row == row) {
                return known.enabled == enabled ? this : null;
            }
        }
        var next = regions;
        // A recorded row with the opposite state must sit at a different position, so each region
        // splits into new-row-first and new-row-second cases. Rows with the same state add no
        // constraint. The region count can double for each such mode.
        for (var known : modes) {
            if (known.enabled == enabled) {
                continue;
            }
            var split = new java.util.ArrayList<Region>();
            for (var old : next) {
                var before = old.bounds.copy();
                if (less(before, row, known.row)) {
                    split.add(new Region(old.tail, before));
                }
                var after = old.bounds.copy();
                if (less(after, known.row, row)) {
                    split.add(new Region(old.tail, after));
                }
            }
            next = split;
            if (next.isEmpty()) {
                return null;
            }
        }
        var modes = new java.util.ArrayList<>(this.modes);
        modes.add(new Mode(row, enabled));
        // Recording a mode clears alwaysEnabled in the result.
        return new MenuPages(next, current(), false, observed, List.copyOf(modes));
    }

    /**
     * Encodes position(left) < position(right) as 6 * vl + sl <= 6 * vr + sr - 1. For example, sl
     * 5 and sr 0 give vl - vr <= floor(-6 / 6) = -1.
     */
    private static boolean less(Matrix bounds, long left, long right) {
        return bounds.bound(variable(left), variable(right), Math.floorDiv((long) slot(right) - slot(left) - 1, 6));
    }

    /**
     * Ties a present row to the UUID's rank. The position is at most the rank, and the entries
     * after it fit in the ranks above it. Equal UUIDs share a position. Otherwise positions follow
     * UUID order, with a position gap no larger than the rank gap.
     */
    MenuPages observe(long row, UUID uuid) {
        Objects.requireNonNull(uuid);
        var present = present(row);
        if (present == null) {
            return null;
        }
        var order = rank(uuid);
        int page = variable(row);
        int slot = slot(row);
        var next = new java.util.ArrayList<Region>();
        for (var old : present.regions) {
            var bounds = old.bounds.copy();
            // position = 6 * page + slot <= rank, written as page - ZERO <= floor((rank - slot) /
            // 6).
            if (!bounds.bound(page, ZERO, floor(order.subtract(BigInteger.valueOf(slot))))) {
                continue;
            }
            // The entries after this row, length - 1 - position, may not exceed UUID_MAX - rank.
            long maximumPage = floor(UUID_MAX.subtract(order)
                    .subtract(BigInteger.valueOf(old.tail - 1L - slot)));
            if (!bounds.bound(LAST, page, maximumPage)) {
                continue;
            }
            boolean valid = true;
            for (var known : observed) {
                int sign = uuid.compareTo(known.uuid);
                if (sign == 0) {
                    // Equal positions need the slots to differ by 0 or 6, and the pages by exactly
                    // delta / 6.
                    long delta = slot(known.row) - slot;
                    if (delta % 6 != 0
                            || !bounds.bound(page, variable(known.row), delta / 6)
                            || !bounds.bound(variable(known.row), page, -delta / 6)) {
                        valid = false;
                        break;
                    }
                    continue;
                }
                // The row with the lower UUID must come first, and var(right) - var(left) <=
                // floor((rank gap - slot difference) / 6) bounds the position gap by the rank gap.
                long left = sign < 0 ? row : known.row;
                long right = sign < 0 ? known.row : row;
                var maximum = order.subtract(rank(known.uuid)).abs()
                        .subtract(BigInteger.valueOf(slot(right) - slot(left)));
                if (!less(bounds, left, right)
                        || !bounds.bound(variable(right), variable(left), floor(maximum))) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                next.add(new Region(old.tail, bounds));
            }
        }
        if (next.isEmpty()) {
            return null;
        }
        var observed = new java.util.ArrayList<>(this.observed);
        // A UUID already recorded keeps its first row. The new row is tied to it through the
        // equal-UUID branch above.
        if (observed.stream().noneMatch(known -> known.uuid.equals(uuid))) {
            observed.add(new Observed(row, uuid));
        }
        return new MenuPages(next, current(), alwaysEnabled, List.copyOf(observed), modes);
    }

    /**
     * BigInteger division truncates, so a negative remainder moves the quotient down: -7 gives -1
     * remainder -1, hence -2. The result is clamped to -LARGE..LARGE.
     */
    private static long floor(BigInteger value) {
        BigInteger[] division = value.divideAndRemainder(SIX);
        BigInteger quotient = division[0];
        if (division[1].signum() < 0) {
            quotient = quotient.subtract(BigInteger.ONE);
        }
        return quotient.max(BigInteger.valueOf(-LARGE))
                .min(BigInteger.valueOf(LARGE))
                .longValue();
    }

    /**
     * Maps a UUID onto 0..2^128-1. Adding 2^63 to each signed half keeps the signed order that
     * UUID.compareTo uses, so ranks rise with compareTo.
     */
    static BigInteger rank(UUID uuid) {
        return BigInteger.valueOf(uuid.getMostSignificantBits()).add(TWO_63).shiftLeft(64)
                .add(BigInteger.valueOf(uuid.getLeastSignificantBits()).add(TWO_63));
    }

    /**
     * True when each region of pages matches some region here with the same tail under a variable
     * mapping. An alwaysEnabled instance cannot contain one that is not.
     */
    boolean contains(MenuPages pages) {
        if (this == pages) {
            return true;
        }
        if (alwaysEnabled && !pages.alwaysEnabled) {
            return false;
        }
        for (var inner : pages.regions) {
            boolean contained = false;
            for (var outer : regions) {
                if (outer.tail == inner.tail && contains(outer.bounds, pages, inner.bounds)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                return false;
            }
        }
        return true;
    }

    /**
     * target maps outer variables to shape variables, with value(v) = value(target[v]) +
     * offset[v]. Fixed variables are matched first, then rows by UUID and modes by state. Each
     * outer bound between mapped variables must then follow from shape. Unmapped outer variables
     * are skipped.
     */
    private boolean contains(Matrix outer, MenuPages inner, Matrix shape) {
        int variables = outer.size();
        int[] target = new int[variables];
        long[] offset = new long[variables];
        Arrays.fill(target, -1);
        if (!bind(target, offset, ZERO, ZERO, 0, shape)
                || !bind(target, offset, LAST, LAST, 0, shape)
                || !bind(target, offset, current(), inner.current, 0, shape)) {
            return false;
        }
        for (var outside : observed) {
            Observed inside = null;
            for (var candidate : inner.observed) {
                if (outside.uuid.equals(candidate.uuid)) {
                    inside = candidate;
                    break;
                }
            }
            if (inside == null || !bindRow(target, offset, outside.row, inside.row, shape)) {
                return false;
            }
        }
        // Against an alwaysEnabled inner, only enabled outer modes can hold.
        for (var outside : modes) {
            if (inner.alwaysEnabled) {
                if (!outside.enabled) {
                    return false;
                }
                continue;
            }
            boolean contained = false;
            for (var candidate : inner.modes) {
                // The first same-state inner mode that binds is taken, and its binding stays in
                // target for the later checks.
                if (outside.enabled == candidate.enabled && bindRow(target, offset, outside.row, candidate.row, shape)) {
                    contained = true;
                    break;
                }
            }
            if (!contained) {
                return false;
            }
        }
        for (int first = 0; first < target.length; first++) {
            if (target[first] < 0) {
                continue;
            }
            for (int second = 0; second < target.length; second++) {
                if (target[second] < 0 || outer.values[first][second] == INF) {
                    continue;
                }
                long capacity = shape.values[target[first]][target[second]];
                // Shape gives value(f) - value(s) <= capacity + offset[f] - offset[s], which must
                // not exceed the outer bound. An INF capacity implies no finite bound.
                if (capacity == INF || capacity + offset[first] - offset[second] > outer.values[first][second]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Equal positions, 6 * vo + so = 6 * vi + si, are only possible when the slot difference is 0
     * or ±6, which gives vo = vi + delta / 6.
     */
    private static boolean bindRow(int[] target, long[] offset, long outside, long inside, Matrix shape) {
        long delta = slot(inside) - slot(outside);
        return delta % 6 == 0
                && bind(target, offset, variable(outside), variable(inside), delta / 6, shape);
    }

    /**
     * A first binding records target and offset and succeeds. A repeat requires shape to fix
     * current - inner at exactly value - offset through both directed bounds.
     */
    private static boolean bind(int[] target, long[] offset, int outer, int inner, long value, Matrix shape) {
        int current = target[outer];
        if (current >= 0) {
            long delta = value - offset[outer];
            return shape.values[current][inner] <= delta
                    && shape.values[inner][current] <= -delta;
        }
        target[outer] = inner;
        offset[outer] = value;
        return true;
    }

    /**
     * Keeps ZERO, LAST, the current page, variables of observed rows and modes, and retained ones,
     * renumbered densely in index order. Dropped variables map to -1.
     */
    Compacted compact(int... retained) {
        int size = regions.getFirst().bounds.size();
        var keep = new boolean[size];
        keep[current()] = true;
        keep[LAST] = true;
        keep[ZERO] = true;
        for (var read : observed) keep[variable(read.row)] = true;
        for (var read : modes) keep[variable(read.row)] = true;
        for (int variable : retained) keep[variable] = true;
        var mapping = new int[size];
        Arrays.fill(mapping, -1);
        int next = 0;
        for (int i = 0; i < size; i++) {
            if (keep[i]) {
                mapping[i] = next++;
            }
        }
        if (next == size) {
            return new Compacted(this, mapping);
        }
        var projected = new java.util.ArrayList<Region>();
        for (var old : regions) {
            projected.add(new Region(old.tail, old.bounds.project(mapping, next)));
        }
        // Row tokens get the new variable indices and keep their slots.
        var observed = this.observed.stream()
                .map(read -> new Observed(token(mapping[variable(read.row)], slot(read.row)), read.uuid))
                .toList();
        var modes = this.modes.stream()
                .map(read -> new Mode(token(mapping[variable(read.row)], slot(read.row)), read.enabled))
                .toList();
        return new Compacted(new MenuPages(projected, mapping[current()], alwaysEnabled, observed, modes), mapping);
    }

    boolean permits(long observedLength, long observedPage) {
        if (observedLength < 0 || observedLength > MAX_LENGTH || observedPage < 0 || observedPage > MAX_PAGE) {
            return false;
        }
        // Splits the length as the regions do: 13 gives LAST 1 and tail 7, 14 gives LAST 2 and
        // tail 2, and lengths 0 and 1 keep LAST 0.
        long last = observedLength < 2 ? 0 : (observedLength - 2) / 6;
        int tail = (int) (observedLength - last * 6);
        for (var region : regions) {
            if (region.tail != tail) {
                continue;
            }
            var bounds = region.bounds.copy();
            // This works on a copy because range tightens the matrix in place.
            if (bounds.range(LAST, last, last) && bounds.range(current(), observedPage, observedPage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * row translates an old token. It throws for a dropped variable, since token rejects -1.
     */
    record Compacted(MenuPages pages, int[] variables) {
        long row(long row) {
            return token(variables[variable(row)], slot(row));
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The cached hash filters cheaply before the lists are compared.
        return object instanceof MenuPages that
                && hash == that.hash
                && current == that.current
                && alwaysEnabled == that.alwaysEnabled
                && regions.equals(that.regions)
                && observed.equals(that.observed)
                && modes.equals(that.modes);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    // Difference-bound matrix: values[i][j] is the upper bound of (i - j), INF when unbounded.
    private final static class Matrix {
        private final long[][] values;

        Matrix(int size) {
            values = new long[size][size];
            for (int i = 0; i < size; i++) {
                Arrays.fill(values[i], INF);
                values[i][i] = 0;
            }
        }

        private Matrix(long[][] values) {
            this.values = values;
        }

        int size() {
            return values.length;
        }

        /**
         * Deep copy, needed because bound changes rows in place.
         */
        Matrix copy() {
            long[][] copied = new long[size()][];
            for (int i = 0; i < size(); i++) {
                copied[i] = values[i].clone();
            }
            return new Matrix(copied);
        }

        /**
         * The new last variable starts unconstrained apart from its zero diagonal.
         */
        Matrix append() {
            var next = new Matrix(size() + 1);
            for (int i = 0; i < size(); i++) {
                System.arraycopy(values[i], 0, next.values[i], 0, size());
            }
            return next;
        }

        /**
         * min <= variable - ZERO <= max. An empty range fails without touching the matrix.
         */
        boolean range(int variable, long min, long max) {
            return min <= max && bound(variable, ZERO, max) && bound(ZERO, variable, -min);
        }

        /**
         * Adds left - right <= maximum to a matrix of tightest pairwise bounds, in place. It
         * returns true with no change if the bound is already implied, and false, also unchanged,
         * if the reverse bound makes a negative cycle.
         */
        boolean bound(int left, int right, long maximum) {
            if (maximum >= values[left][right]) {
                return true;
            }
            if (values[right][left] != INF && values[right][left] + maximum < 0) {
                return false;
            }
            // The column into left and the row out of right are snapshotted so updates don't feed
            // back. Each pair then takes the path source, left, right, target. Skipping INF avoids
            // overflow.
            var in = new long[size()];
            var out = values[right].clone();
            for (int i = 0; i < size(); i++) {
                in[i] = values[i][left];
            }
            for (int source = 0; source < size(); source++) {
                if (in[source] == INF) continue;
                for (int target = 0; target < size(); target++) {
                    if (out[target] == INF) continue;
                    values[source][target] = Math.min(values[source][target], in[source] + maximum + out[target]);
                }
            }
            return true;
        }

        /**
         * Copies bounds between kept variables to their new indices and drops rows and columns
         * mapped to -1.
         */
        Matrix project(int[] mapping, int size) {
            var projected = new Matrix(size);
            for (int source = 0; source < size(); source++) {
                if (mapping[source] < 0) continue;
                for (int target = 0; target < size(); target++) {
                    if (mapping[target] >= 0) {
                        projected.values[mapping[source]][mapping[target]] = values[source][target];
                    }
                }
            }
            return projected;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Matrix that && Arrays.deepEquals(values, that.values);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(values);
        }
    }

    /**
     * A row observed to hold the entry with this UUID.
     */
    private record Observed(long row, UUID uuid) {
    }

    private record Mode(long row, boolean enabled) {
    }

    /**
     * One alternative: a tail 0..7 with length 6 * LAST + tail, and the bounds among its
     * variables.
     */
    private record Region(int tail, Matrix bounds) {
    }
}
