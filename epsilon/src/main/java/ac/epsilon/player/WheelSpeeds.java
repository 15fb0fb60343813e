/*
 * Represents a set of scroll speeds as an optional canonical part, every float in [0, 0.2F] that
 * is a multiple of 2^-30, addressed by dense integer ranks, plus a sorted array of raw float bits
 * for other values. afterScroll applies the clamped 0.005F-per-notch step from a seed or a whole
 * set, and union merges sets. Indices cover canonical ranks first and exceptions after; at,
 * indexOf and between share this layout.
 */
package ac.epsilon.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Set of possible scroll wheel speeds. The canonical values are represented symbolically by dense
 * ranks; values outside that representation are kept as explicit exceptions.
 */
public final class WheelSpeeds {
    public static final long CANONICAL_SIZE = 46_976_206L;
    /**
     * at() rejects any rank above this with an AssertionError.
     */
    private static final long TOP = 214_748_368L;
    /**
     * Ranks below FIRST map one to one onto multiples of 2^-30, which a 24-bit significand holds
     * exactly; beyond it each binade has FIRST / 2 ranks whose step doubles per binade.
     */
    private static final long FIRST = 1L << 24;
    private static final WheelSpeeds CANONICAL = new WheelSpeeds(true, new int[0]);

    private final boolean canonical;
    private final int[] exceptions;

    private WheelSpeeds(boolean canonical, int[] exceptions) {
        this.canonical = canonical;
        this.exceptions = exceptions;
    }

    public static WheelSpeeds singleton(float speed) {
        return new WheelSpeeds(false, new int[]{Float.floatToRawIntBits(speed)});
    }

    static boolean canonical(float value) {
        // Negative values, negative zero included, fail the sign test. For biased exponent e from
        // 97 to 119, the low 120 - e significand bits must be zero, making the value a multiple of
        // 2^-30. Higher exponents always qualify; lower ones are below 2^-30.
        int bits = Float.floatToIntBits(value);
        if (bits < 0 || bits > Float.floatToIntBits(0.2F)) return false;
        if (bits == 0) return true;
        int e = bits >>> 23;
        if (e < 97) return false;
        if (e >= 120) return true;
        int lowBits = 120 - e;
        return (bits & ((1 << lowBits) - 1)) == 0;
    }

    static float event(float old, int wheelY) {
        float value = old + wheelY * 0.005F;
        // A NaN sum fails the comparison and Math.min keeps it NaN.
        return value < 0 ? 0 : Math.min(value, 0.2F);
    }

    /** Speeds reachable from the seed by scrolling; small non-canonical values are closed over explicitly. */
    public static WheelSpeeds afterScroll(float seed) {
        if (canonical(seed)) return CANONICAL;
        // A NaN seed gives a non-canonical singleton.
        if (Float.isNaN(seed)) return singleton(event(seed, 0));
        var found = new ArrayList<Integer>();
        found.add(Float.floatToRawIntBits(seed));
        // Only small finite seeds get a closure: one event of -1 to 3 notches, then ±1 steps from
        // each found positive value still below the bound, recording non-canonical results only.
        if (Float.isFinite(seed) && Math.abs(seed) < 0.0078125F) {
            for (int wheel = -1; wheel <= 3; wheel++) add(found, event(seed, wheel));
            for (int i = 0; i < found.size(); i++) {
                float value = Float.intBitsToFloat(found.get(i));
                if (value > 0 && value < 0.0078125F) {
                    add(found, event(value, -1));
                    add(found, event(value, 1));
                }
            }
        }
        if (found.size() > 16) throw new AssertionError("exceptional closure proof violated");
        // Drops negative zero, negatives, NaN and values above 0.2F, so a seed such as 5.0F leaves
        // just the canonical part; the kept bits are non-negative, so sorting them orders by
        // value.
        int[] kept = found.stream().mapToInt(Integer::intValue)
                .filter(bits -> bits != 0x8000_0000 && Float.intBitsToFloat(bits) >= 0
                        && Float.intBitsToFloat(bits) <= 0.2F)
                .sorted().toArray();
        return new WheelSpeeds(true, kept);
    }

    private static void add(List<Integer> values, float value) {
        if (canonical(value)) return;
        int bits = Float.floatToRawIntBits(value);
        if (!values.contains(bits)) values.add(bits);
    }

    public WheelSpeeds afterScroll() {
        // Each exception expands to its own scroll set; a present canonical part maps to itself.
        WheelSpeeds result = canonical ? CANONICAL : new WheelSpeeds(false, new int[0]);
        for (var bits : exceptions) result = result.union(afterScroll(Float.intBitsToFloat(bits)));
        return result;
    }

    private WheelSpeeds union(WheelSpeeds other) {
        if (this == other) return this;
        boolean includeCanonical = canonical || other.canonical;
        int[] joined = new int[exceptions.length + other.exceptions.length];
        int count = 0;
        for (var source : new int[][]{exceptions, other.exceptions}) {
            for (var bits : source) {
                // Exceptions the canonical part already covers are dropped, and duplicates go by
                // linear scan.
                if (includeCanonical && canonical(Float.intBitsToFloat(bits))) continue;
                boolean present = false;
                for (int i = 0; i < count; i++) if (joined[i] == bits) { present = true; break; }
                if (!present) joined[count++] = bits;
            }
        }
        if (includeCanonical && count == 0) return CANONICAL;
        joined = Arrays.copyOf(joined, count);
        // Keeping exceptions sorted lets equals and hashCode compare arrays regardless of merge
        // order.
        Arrays.sort(joined);
        return new WheelSpeeds(includeCanonical, joined);
    }

    public long canonicalSize() { return canonical ? CANONICAL_SIZE : 0; }
    public long size() { return canonicalSize() + exceptions.length; }

    public float at(long index) {
        if (index < 0 || index >= size()) throw new IndexOutOfBoundsException();
        if (index >= canonicalSize()) return Float.intBitsToFloat(exceptions[(int) (index - canonicalSize())]);
        long q;
        if (index < FIRST) q = index;
        else {
            long rest = index - FIRST;
            int relativeExponent = (int) (rest / (FIRST / 2)) + 1;
            long local = rest % (FIRST / 2);
            // Index FIRST + 3 gives rest 3, relativeExponent 1 and local 3, so q = FIRST + 6.
            q = (FIRST << relativeExponent - 1) + (local << relativeExponent);
        }
        if (q > TOP) throw new AssertionError("rank exceeds canonical top");
        return Math.scalb(q, -30);
    }

    public long indexOf(float speed) {
        if (canonical && canonical(speed)) {
            long q = (long) Math.scalb((double) speed, 30);
            if (q < FIRST) return q;
            // q = FIRST + 6 has 25 bits, so relativeExponent is 1 and the index is FIRST + 3,
            // inverting at().
            int relativeExponent = 64 - Long.numberOfLeadingZeros(q) - 24;
            return FIRST + (long) (relativeExponent - 1) * (FIRST / 2)
                    + (q - (FIRST << relativeExponent - 1) >>> relativeExponent);
        }
        int bits = Float.floatToRawIntBits(speed);
        // Speeds outside the canonical part are matched by raw bits; -1 means absent.
        for (int i = 0; i < exceptions.length; i++) if (exceptions[i] == bits) return canonicalSize() + i;
        return -1;
    }

    /** Index spans of canonical speeds whose monotone image lies in [minimum, maximum], plus all exceptions. */
    public List<Relation.Span> between(Image image, double minimum, double maximum, boolean increasing) {
        var spans = new ArrayList<Relation.Span>(2);
        long canonicalSize = canonicalSize();
        // For a decreasing image the bounds swap so the search still runs in rank order.
        if (!Double.isNaN(minimum) && !Double.isNaN(maximum) && minimum <= maximum && canonicalSize != 0) {
            double left = increasing ? minimum : maximum;
            double right = increasing ? maximum : minimum;
            long low = lowerBound(image, left, increasing, false);
            // With images 0, 1, 2, 3 and bounds 1 and 2, low is 1 and high is 3, giving the span
            // of ranks 1 to 2.
            long high = lowerBound(image, right, increasing, true);
            if (low < high) spans.add(new Relation.Span(low, high - 1));
        }
        // Exceptions are not ordered by image, so all are returned whatever the bounds.
        if (size() > canonicalSize) spans.add(new Relation.Span(canonicalSize, size() - 1));
        return List.copyOf(spans);
    }

    private long lowerBound(Image image, double observed, boolean increasing, boolean strict) {
        long low = 0, high = canonicalSize();
        // Finds the first rank not before observed, where strict also counts equal images as
        // before; this assumes the image is monotone over ranks.
        while (low < high) {
            long mid = (low + high) >>> 1;
            double actual = image.at(at(mid));
            if (Double.isNaN(actual)) throw new IllegalArgumentException("monotone image produced NaN");
            boolean before = increasing
                    ? strict ? actual <= observed : actual < observed
                    : strict ? actual >= observed : actual > observed;
            if (before) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WheelSpeeds that
                && canonical == that.canonical && Arrays.equals(exceptions, that.exceptions);
    }

    @Override
    public int hashCode() { return 31 * Boolean.hashCode(canonical) + Arrays.hashCode(exceptions); }

    public interface Image { double at(float speed); }
}
