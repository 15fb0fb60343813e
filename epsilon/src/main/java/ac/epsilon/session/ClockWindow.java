/*
 * Tracks how a client's ticks and pongs fit its clock bounds. tick() moves an early bound and a
 * late bound forward by one increment per tick, and each pong that follows ticks closes that run.
 * The closed run is judged against the visibility time recorded for the pong cluster before it,
 * and the bounds are re-anchored to that time. Checks run only while a normal-residual certificate
 * (normalValidUntil) covers the arrival; otherwise the numeric history is forgotten and nothing is
 * reported. An arrival or visibility outside the accepted domain clears the state and returns
 * OUTSIDE_ARITHMETIC_DOMAIN.
 */
package ac.epsilon.session;

/**
 * Checks tick and pong arrivals against configured clock bounds, reporting arrivals that come
 * earlier or later than the bounds allow.
 */
final class ClockWindow {
    /**
     * Result flags are single bits, so one call can OR several together; zero means no
     * contradiction.
     */
    public static final int NO_CONTRADICTION = 0;
    public static final int COMPATIBLE = 0;
    public static final int EARLY = 1 << 0;
    public static final int LATE = 1 << 1;
    public static final int OUTSIDE_ARITHMETIC_DOMAIN = 1 << 2;

    /** Largest arrival accepted before retained sums could overflow. */
    public static final long MAXIMUM_TIME_NANOS = 1L << 60;
    private static final long UNSET = Long.MIN_VALUE;
    /**
     * Twice the largest accepted arrival, so it lies above every reachable bound and marks the
     * late origin as unknown; the min() calls cap bounds at it.
     */
    private static final long NO_LATE_ORIGIN = MAXIMUM_TIME_NANOS * 2L;

    /**
     * A run that reaches this many ticks between pongs goes through completeUncertainRun; runTicks
     * stops at one more than this, so a higher count means the run overran the ring.
     */
    static final int FRAME_TICK_LIMIT = 10;
    static final int TWO_BATCHES_AND_RESIDUAL = FRAME_TICK_LIMIT * 2 + 1;

    private static final long BOOTSTRAP_MAXIMUM_TOTAL = (1L << 40) * 2L;
    private static final long MINIMUM_SATURATED_DRAIN = 2_147_352_576L;

    /**
     * Zero disables bootstrapNormalResidual and keeps completed runs from pinning residualCeiling
     * to one.
     */
    private final long lifetimeResidualCeiling;
    private long residualCeiling;

    private long earlyIncrement;
    private long lateIncrement;
    private long earlyRounding;
    private long lateRounding;
    private long dropFreeSpan;
    private long normalResidualSpan;
    private long completedCutAllowance;
    private long twoBatchAllowance;
    private long lateOriginAllowance;

    /**
     * Early bound: after a tick advances it by earlyIncrement, a tick arriving before it is EARLY;
     * it is UNSET whenever the certificate is.
     */
    private long earliestArrival = UNSET;

    /** Latest time a completed batch's sample may lie at; NO_LATE_ORIGIN while unknown. */
    private long latestSample = NO_LATE_ORIGIN;

    /**
     * Visibility of the cluster still being collected, then of the one before it; the latter is
     * the sample a completed run is judged against.
     */
    private long clusterVisibility = UNSET;
    private long clusterSampleLower = UNSET;
    private long previousCutLower = UNSET;
    private long normalValidUntil = UNSET;

    // Ring of the latest FRAME_TICK_LIMIT tick arrivals of the current run.
    private int runTicks;
    private long firstTickArrival;
    private long lastTickArrival;
    private final long[] tickArrivals = new long[FRAME_TICK_LIMIT];
    private int tickArrivalHead;
    /**
     * Late estimate that also covers arrivals pushed out of the ring; it grows by lateIncrement
     * per tick and never falls below the oldest retained arrival plus lateOriginAllowance.
     */
    private long latestDroppedSample;

    private long excessNanos;
    private long widenedDropRuns;
    /**
     * True while the run has used one set of late bounds, which lets latestDroppedSample be used
     * when the run completes.
     */
    private boolean sameLateBounds;
    private boolean lateAwaitingTick;

    public ClockWindow(ClockBounds bounds) {
        this(bounds, 0L);
    }

    public ClockWindow(ClockBounds bounds, long lifetimeResidualUpperExclusive) {
        if (lifetimeResidualUpperExclusive < 0L || lifetimeResidualUpperExclusive > (1L << 40))
            throw new IllegalArgumentException("unsupported lifetime residual ceiling");
        lifetimeResidualCeiling = lifetimeResidualUpperExclusive;
        restart(bounds);
    }

    public void restart(ClockBounds bounds) {
        earlyIncrement = bounds.earlyIncrementNanos();
        lateIncrement = bounds.lateIncrementNanos();
        earlyRounding = bounds.earlyRoundingNanos();
        lateRounding = bounds.lateRoundingNanos();
        dropFreeSpan = bounds.dropFreeSpanNanos();
        normalResidualSpan = bounds.normalResidualSpanNanos();
        completedCutAllowance = earlyIncrement + earlyRounding;
        twoBatchAllowance = TWO_BATCHES_AND_RESIDUAL * earlyIncrement + earlyRounding;
        lateOriginAllowance = lateIncrement + lateRounding;
        clear();
    }

    public void retargetLate(ClockBounds bounds) {
        retargetLate(bounds.lateIncrementNanos(), bounds.lateRoundingNanos());
    }

    void retargetLate(long incrementNanos, long roundingNanos) {
        // Unchanged bounds keep the late history; changed ones drop the late origin, mark the run
        // as mixed and skip late checks of completed runs until the next tick clears
        // lateAwaitingTick.
        if (lateIncrement == incrementNanos && lateRounding == roundingNanos)
            return;
        lateIncrement = incrementNanos;
        lateRounding = roundingNanos;
        lateOriginAllowance = lateIncrement + lateRounding;
        latestSample = NO_LATE_ORIGIN;
        lateAwaitingTick = true;
        sameLateBounds = false;
    }

    public void clear() {
        // widenedDropRuns, the tick ring and sameLateBounds survive this; runTicks = 0 makes the
        // next tick restart the ring.
        residualCeiling = lifetimeResidualCeiling;
        earliestArrival = UNSET;
        latestSample = NO_LATE_ORIGIN;
        clusterVisibility = UNSET;
        clusterSampleLower = UNSET;
        previousCutLower = UNSET;
        normalValidUntil = UNSET;
        runTicks = 0;
        lateAwaitingTick = false;
        excessNanos = 0L;
    }

    /** Starts afresh from a join whose ping became visible at the given time. */
    public void joined(long visibilityNanos) {
        clear();
        // Seeds the cluster so the first pong's cluster visibility is at least the join's.
        clusterVisibility = visibilityNanos;
    }

    public int tick(long arrivalNanos) {
        excessNanos = 0L;
        if (arrivalNanos < 0L || arrivalNanos > MAXIMUM_TIME_NANOS) {
            clear();
            return OUTSIDE_ARITHMETIC_DOMAIN;
        }
        if (runTicks == 0) {
            firstTickArrival = arrivalNanos;
            tickArrivalHead = 0;
            latestDroppedSample = Long.MIN_VALUE;
            sameLateBounds = true;
        }
        tickArrivals[tickArrivalHead] = arrivalNanos;
        if (++tickArrivalHead == FRAME_TICK_LIMIT)
            tickArrivalHead = 0;
        if (runTicks <= FRAME_TICK_LIMIT)
            ++runTicks;
        // With the ring full, the head slot holds the oldest of the last ten arrivals, the one the
        // next tick overwrites.
        if (runTicks >= FRAME_TICK_LIMIT) {
            long oldestArrival = tickArrivals[tickArrivalHead];
            long originUpperBound = oldestArrival + lateOriginAllowance;
            latestDroppedSample = Math.min(NO_LATE_ORIGIN,
                    Math.max(latestDroppedSample + lateIncrement, originUpperBound));
        }
        lastTickArrival = arrivalNanos;
        lateAwaitingTick = false;
        // An UNSET certificate compares below every accepted arrival, so without one no bound is
        // checked.
        if (arrivalNanos > normalValidUntil) {
            forgetNumericHistory();
            return NO_CONTRADICTION;
        }
        int contradictions = NO_CONTRADICTION;
        // E.g. earliestArrival 1000 ms, earlyIncrement 50 ms and a tick at 1040 ms give 1050 ms,
        // an excess of 10 ms and EARLY.
        earliestArrival += earlyIncrement;
        long earlyExcess = earliestArrival - arrivalNanos;
        if (earlyExcess > 0L) {
            earliestArrival = Math.min(earliestArrival, NO_LATE_ORIGIN - earlyRounding);
            excessNanos = earliestArrival - arrivalNanos;
            contradictions |= EARLY;
        }
        // The late bound advances by one increment, but never past this tick's own origin bound.
        long nextTickOriginUpperBound = arrivalNanos + lateOriginAllowance;
        latestSample = Math.min(latestSample + lateIncrement, nextTickOriginUpperBound);
        return contradictions;
    }

    public int pong(long arrivalNanos, long visibilityNanos) {
        excessNanos = 0L;
        if (arrivalNanos < 0L || arrivalNanos > MAXIMUM_TIME_NANOS
                || visibilityNanos < 0L || visibilityNanos > arrivalNanos) {
            clear();
            return OUTSIDE_ARITHMETIC_DOMAIN;
        }
        int contradictions = NO_CONTRADICTION;
        // No ticks since the previous pong: this pong joins the current cluster, whose visibility
        // becomes the latest of its pongs.
        if (runTicks == 0) {
            clusterVisibility = Math.max(clusterVisibility, visibilityNanos);
        } else {
            // A short run under a live certificate completes here; its sample, the previous
            // cluster's visibility, renews the certificate, raises the early bound and is checked
            // against the late bound.
            if (runTicks < FRAME_TICK_LIMIT && arrivalNanos <= normalValidUntil) {
                long batchSampleLower = clusterSampleLower;
                normalValidUntil = batchSampleLower + normalResidualSpan;
                earliestArrival = Math.max(earliestArrival, batchSampleLower - completedCutAllowance);
                if (!lateAwaitingTick && batchSampleLower > latestSample) {
                    excessNanos = batchSampleLower - latestSample;
                    contradictions |= LATE;
                }
                previousCutLower = batchSampleLower;
            } else {
                contradictions = completeUncertainRun(arrivalNanos);
            }
            // The clusters shift only after the run is judged, so both branches above see them as
            // they stood before this pong.
            clusterSampleLower = clusterVisibility;
            clusterVisibility = visibilityNanos;
            runTicks = 0;
        }
        // Under a certificate, the early bound is never more than twoBatchAllowance before this
        // pong's visibility.
        if (arrivalNanos <= normalValidUntil)
            earliestArrival = Math.max(earliestArrival, visibilityNanos - twoBatchAllowance);
        return contradictions;
    }

    private int completeUncertainRun(long arrivalNanos) {
        int contradictions = NO_CONTRADICTION;
        // An overrun run may also take the current cluster's visibility as its sample.
        long completedSampleLower = runTicks > FRAME_TICK_LIMIT
                ? Math.max(clusterSampleLower, clusterVisibility)
                : clusterSampleLower;
        boolean preservedNormalResidual = arrivalNanos <= normalValidUntil;
        boolean shortFailedRun = runTicks < FRAME_TICK_LIMIT;
        boolean normalAtCut = preservedNormalResidual || shortFailedRun;
        if (!normalAtCut && completedSampleLower != UNSET)
            normalAtCut = bootstrapNormalResidual(arrivalNanos);
        if (normalAtCut && lifetimeResidualCeiling != 0L)
            residualCeiling = 1L;
        // A run counts as drop-free if it was short or its last tick came within dropFreeSpan of
        // the previous cut.
        boolean lateViolationDropFree = shortFailedRun
                || previousCutLower != UNSET && lastTickArrival - previousCutLower <= dropFreeSpan;
        if (normalAtCut && completedSampleLower != UNSET) {
            if (!preservedNormalResidual) {
                forgetNumericHistory();
                // E.g. a previous cut at 1000 ms, four ticks, increment 50 ms and rounding 5 ms
                // rebuild the early bound as 1000 + 150 - 5 = 1145 ms.
                if (shortFailedRun && previousCutLower != UNSET)
                    // Rebuild the early bound from the previous cut and the run's tick count.
                    earliestArrival = previousCutLower
                            + (long) (runTicks - 1) * earlyIncrement
                            - earlyRounding;
            }
            normalValidUntil = completedSampleLower + normalResidualSpan;
            earliestArrival = Math.max(earliestArrival, completedSampleLower - completedCutAllowance);
            if (!lateAwaitingTick) {
                // With no known origin, both guarded cases below fail, and the late bound becomes
                // lastTickArrival + lateOriginAllowance.
                if (!lateViolationDropFree || latestSample == NO_LATE_ORIGIN) {
                    if (runTicks >= FRAME_TICK_LIMIT && sameLateBounds && latestSample != NO_LATE_ORIGIN)
                        latestSample = Math.min(lastTickArrival + lateOriginAllowance,
                                Math.max(latestSample, latestDroppedSample));
                    else if (runTicks == FRAME_TICK_LIMIT && latestSample != NO_LATE_ORIGIN)
                        latestSample = Math.max(latestSample, firstTickArrival + lateOriginAllowance);
                    else
                        latestSample = lastTickArrival + lateOriginAllowance;
                    if (!lateViolationDropFree)
                        ++widenedDropRuns;
                }
                long lateExcess = completedSampleLower - latestSample;
                if (lateExcess > 0L) {
                    excessNanos = lateExcess;
                    contradictions |= LATE;
                }
            }
        } else {
            forgetNumericHistory();
        }
        previousCutLower = completedSampleLower;
        return contradictions;
    }

    public long excessNanos() {
        return excessNanos;
    }

    /** Runs whose late bound had to be widened because they lasted longer than the drop-free span. */
    public long widenedDropRuns() {
        return widenedDropRuns;
    }

    public boolean hasNormalResidualCertificate() {
        return normalValidUntil != UNSET;
    }

    /** Whether normal delivery is still certified at the arrival. */
    boolean normalResidualProvenAt(long arrivalNanos) {
        return arrivalNanos >= 0L && arrivalNanos <= normalValidUntil;
    }

    long completedSampleLower() {
        return previousCutLower;
    }

    /**
     * Adds the early increments that fit since the previous cut to the residual ceiling and drains
     * it; reports whether the ceiling has come down to one.
     */
    private boolean bootstrapNormalResidual(long arrivalNanos) {
        if (lifetimeResidualCeiling == 0L || previousCutLower == UNSET)
            return false;

        // E.g. elapsed 120 ms, rounding 5 ms and increment 50 ms give (120 + 5 + 49) / 50 = 3
        // additions.
        long elapsedUpperBound = arrivalNanos - previousCutLower;
        // Ceiling division: the most early increments that fit in the elapsed span.
        long additionsUpperBound = (elapsedUpperBound + earlyRounding + earlyIncrement - 1L)
                / earlyIncrement;
        long residualUpperBound = residualCeiling + additionsUpperBound;
        if (residualUpperBound > BOOTSTRAP_MAXIMUM_TOTAL) {
            residualCeiling = lifetimeResidualCeiling;
            return false;
        }

        // After the additions, the ceiling drops by MINIMUM_SATURATED_DRAIN per call, never below
        // one nor above the lifetime ceiling.
        residualCeiling = Math.min(
                lifetimeResidualCeiling,
                Math.max(1L, residualUpperBound - MINIMUM_SATURATED_DRAIN)
        );
        return residualCeiling == 1L;
    }

    /**
     * Drops the certificate and both bounds together, so no check runs until a cut renews them.
     */
    private void forgetNumericHistory() {
        normalValidUntil = UNSET;
        earliestArrival = UNSET;
        latestSample = NO_LATE_ORIGIN;
    }
}
