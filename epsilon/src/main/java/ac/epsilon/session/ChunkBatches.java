/*
 * Tracks the chunk batch ends the server has sent and every order in which the client could have
 * acknowledged them, with the nanos-per-chunk range that fits its reported rates. ended queues
 * ends in arrival order. Each Candidate counts the unbundled and bundled ends it has answered past
 * the retired totals, and holds an interval and a sample weight. acknowledged advances each
 * candidate by one possible answer and keeps those whose interval yields the reported rate.
 * acknowledgedBefore checks or forces progress up to a Position. Both merge equal candidates and
 * retire ends that every candidate has answered.
 */
package ac.epsilon.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks chunk batch ends and the acknowledgement orders and rates the client may have reported.
 */
final class ChunkBatches {
    /**
     * Through rate() this start value maps to 3.5.
     */
    private static final double START_NANOS_PER_CHUNK = 2_000_000;
    /**
     * With the weight capped, each sampled end still moves the interval at least 1/50 of the way
     * toward its widened bounds.
     */
    private static final int MAX_OLD_SAMPLES_WEIGHT = 49;

    /**
     * sampled holds for batches with at least one chunk; bundleClosed is set only by closed(),
     * through bundleClosed().
     */
    private record End(boolean sampled, boolean bundled, boolean bundleClosed) {
        End(int size, Arrival arrival) {
            this(size > 0, arrival == Arrival.BUNDLED, false);
        }

        End closed() {
            return new End(sampled, bundled, true);
        }
    }

    private record Candidate(
            int unbundled, int bundled, double lo, double hi, int weight
    ) {
    }

    record Position(int unbundled, int bundled) {
        Position outsideBundles() {
            return new Position(unbundled, 0);
        }
    }

    // Initial nanos-per-chunk estimate before any batch is acknowledged.
    private static final Candidate START = new Candidate(0, 0, START_NANOS_PER_CHUNK, START_NANOS_PER_CHUNK, 1);

    /**
     * Unretired ends, oldest first. An end's index within its kind, plus that kind's retired
     * count, gives its absolute position.
     */
    private final List<End> ends = new ArrayList<>();
    private List<Candidate> candidates = List.of(START);
    private int retiredUnbundled;
    private int retiredBundled;

    void ended(int size, Arrival arrival) {
        ends.add(new End(size, arrival));
    }

    Position position() {
        int unbundled = retiredUnbundled;
        int bundled = retiredBundled;
        for (End end : ends) {
            if (end.bundled()) bundled++;
            else unbundled++;
        }
        return new Position(unbundled, bundled);
    }

    void configuring() {
        Position position = position();
        retiredUnbundled = position.unbundled();
        retiredBundled = position.bundled();
        ends.clear();
        candidates = List.of(START);
    }

    /**
     * Returns true when some candidate has already answered at least both counts, and keeps only
     * those candidates. Otherwise each candidate is pushed forward through every missing end below
     * the position, with no rate check, and false is returned.
     */
    boolean acknowledgedBefore(Position position) {
        List<Candidate> known = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (retiredUnbundled + candidate.unbundled() >= position.unbundled()
                    && retiredBundled + candidate.bundled() >= position.bundled()) {
                known.add(candidate);
            }
        }
        boolean matched = !known.isEmpty();
        if (matched) candidates = List.copyOf(known);
        else {
        List<Candidate> projected = new ArrayList<>();
        for (Candidate candidate : candidates) projected.add(answeredUpTo(candidate, position));
        candidates = merged(projected);
        }
        retireAnswered();
        return matched;
    }

    private Candidate answeredUpTo(Candidate candidate, Position position) {
        Candidate next = candidate;
        int unbundled = 0;
        int bundled = 0;
        for (End end : ends) {
            if (end.bundled()) {
                int index = bundled++;
                // Answers only ends this candidate has not yet answered whose absolute index lies
                // below the position.
                if (index >= candidate.bundled()
                        && retiredBundled + index < position.bundled()) {
                    next = answered(next, end, next.unbundled(), next.bundled() + 1);
                }
            } else {
                int index = unbundled++;
                if (index >= candidate.unbundled()
                        && retiredUnbundled + index < position.unbundled()) {
                    next = answered(next, end, next.unbundled() + 1, next.bundled());
                }
            }
        }
        return next;
    }

    void bundleClosed() {
        // Marks every queued bundled end, including ends from earlier bundles.
        ends.replaceAll(end -> end.bundled() ? end.closed() : end);
    }

    /** Accepts a response if any compatible ordered history can explain it. */
    String acknowledged(float reported) {
        List<Candidate> answered = new ArrayList<>();
        List<Candidate> progress = new ArrayList<>();
        for (Candidate candidate : candidates) {
            for (Candidate next : nextAnswers(candidate)) {
                progress.add(next);
                Candidate matched = reporting(next, reported);
                if (matched != null) answered.add(matched);
            }
        }
        // No candidate had an end it could answer next, so the candidates are left unchanged.
        if (progress.isEmpty()) return "chunk batch acknowledgement without a batch";
        String failure = answered.isEmpty() ? "chunk batch rate " + reported : null;
        // When no rate matches, the unnarrowed advances are kept, so later reports are checked at
        // the right positions.
        candidates = merged(answered.isEmpty() ? progress : answered);
        retireAnswered();
        return failure;
    }

    private List<Candidate> nextAnswers(Candidate candidate) {
        List<Candidate> answers = new ArrayList<>();
        int unbundled = 0;
        int bundled = 0;
        for (End end : ends) {
            if (end.bundled()) {
                // A bundled end is offered only once closed, and only after the candidate has
                // answered every unbundled end queued before it; unbundled ends have no such
                // check.
                if (bundled++ == candidate.bundled() && end.bundleClosed()
                        && unbundled <= candidate.unbundled()) {
                    answers.add(answered(candidate, end, candidate.unbundled(), candidate.bundled() + 1));
                }
            } else if (unbundled++ == candidate.unbundled()) {
                answers.add(answered(candidate, end, candidate.unbundled() + 1, candidate.bundled()));
            }
        }
        return answers;
    }

    private static Candidate answered(Candidate candidate, End end, int unbundled, int bundled) {
        double lo = candidate.lo();
        double hi = candidate.hi();
        int weight = candidate.weight();
        // Starting from START (lo = hi = 2,000,000, weight 1), lo becomes (2,000,000 + 666,667) /
        // 2 ≈ 1,333,333 and hi becomes (2,000,000 + 6,000,000) / 2 = 4,000,000, with weight 2, so
        // rates 1.75 to 5.25 fit. Empty batches change nothing.
        if (end.sampled()) {
            lo = (lo * weight + lo / 3.0) / (weight + 1);
            hi = (hi * weight + hi * 3.0) / (weight + 1);
            weight = Math.min(MAX_OLD_SAMPLES_WEIGHT, weight + 1);
        }
        return new Candidate(unbundled, bundled, lo, hi,
                weight);
    }

    private static Candidate reporting(Candidate candidate, float reported) {
        double lo = candidate.lo();
        double hi = candidate.hi();
        // rate falls as nanos per chunk rise, so rate(hi) is the lowest rate this candidate allows
        // and rate(lo) the highest.
        if (!(rate(hi) <= reported && reported <= rate(lo))) return null;
        return new Candidate(candidate.unbundled(), candidate.bundled(),
                least(lo, hi, reported), greatest(lo, hi, reported), candidate.weight());
    }

    private static float rate(double nanosPerChunk) {
        return (float) (7_000_000 / nanosPerChunk);
    }

    /**
     * For positive doubles the bit patterns sort like the values, so the binary search runs over
     * the bits and finds the exact smallest double whose rate does not exceed the report. lo and
     * hi stay positive because they start at 2,000,000 and are only scaled by positive factors.
     */
    private static double least(double lo, double hi, float reported) {
        long low = Double.doubleToLongBits(lo);
        long high = Double.doubleToLongBits(hi);
        while (low < high) {
            long middle = low + (high - low) / 2;
            if (rate(Double.longBitsToDouble(middle)) <= reported) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return Double.longBitsToDouble(low);
    }

    private static double greatest(double lo, double hi, float reported) {
        long low = Double.doubleToLongBits(lo);
        long high = Double.doubleToLongBits(hi);
        while (low < high) {
            // Rounds the midpoint up so that low = middle still makes progress; this finds the
            // largest value whose rate is not below the report.
            long middle = low + (high - low + 1) / 2;
            if (rate(Double.longBitsToDouble(middle)) >= reported) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return Double.longBitsToDouble(low);
    }

    private static List<Candidate> merged(List<Candidate> candidates) {
        List<Candidate> next = new ArrayList<>();
        for (Candidate candidate : candidates) {
            int match = -1;
            for (int i = 0; i < next.size(); i++) {
                Candidate other = next.get(i);
                // Candidates with the same counts and weight collapse into one whose interval
                // spans both.
                if (other.unbundled() == candidate.unbundled()
                        && other.bundled() == candidate.bundled()
                        && other.weight() == candidate.weight()) {
                    match = i;
                }
            }
            if (match < 0) {
                next.add(candidate);
            } else {
                Candidate other = next.get(match);
                next.set(match, new Candidate(
                        candidate.unbundled(), candidate.bundled(),
                        Math.min(other.lo(), candidate.lo()), Math.max(other.hi(), candidate.hi()),
                        candidate.weight()));
            }
        }
        return List.copyOf(next);
    }

    private void retireAnswered() {
        // The fewest ends of each kind that all candidates have answered.
        int unbundled = candidates.stream().mapToInt(Candidate::unbundled).min().orElse(0);
        int bundled = candidates.stream().mapToInt(Candidate::bundled).min().orElse(0);
        int removedUnbundled = 0;
        int removedBundled = 0;
        while (!ends.isEmpty()) {
            End end = ends.getFirst();
            // Stops at the first end whose kind is not yet answered by all candidates, so later
            // ends of the other kind stay queued and keep their order.
            if (end.bundled() ? removedBundled >= bundled : removedUnbundled >= unbundled) break;
            ends.removeFirst();
            if (end.bundled()) removedBundled++;
            else removedUnbundled++;
        }
        retiredUnbundled += removedUnbundled;
        retiredBundled += removedBundled;
        List<Candidate> shifted = new ArrayList<>();
        for (Candidate candidate : candidates) {
            // Shifts the counts so they stay relative to the new retired totals.
            shifted.add(new Candidate(
                    candidate.unbundled() - removedUnbundled, candidate.bundled() - removedBundled,
                    candidate.lo(), candidate.hi(), candidate.weight()));
        }
        candidates = List.copyOf(shifted);
    }
}
