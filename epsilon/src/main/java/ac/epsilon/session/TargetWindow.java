package ac.epsilon.session;

/**
 * Tracks the earliest arrival time a later tick or pong may be expected at, advancing it by one
 * increment per tick and raising it from pong evidence.
 */
final class TargetWindow {

    /**
     * Adding an increment to this value stays far below any real timestamp, so an unset window
     * yields zero from tick until a pong sets it.
     */
    private static final long UNSET = Long.MIN_VALUE;

    /** {@code I}, {@code I + R}, {@code 21 * I + R}, in absolute nanos. */
    private long increment, cutAllowance, probeAllowance;

    /** The earliest expected arrival, or {@link #UNSET} when nothing is known. */
    private long earliestArrival = UNSET;

    /** Whether a tick has been seen since the last pong. Armed by the tick seam, consumed by the
     *  pong seam. */
    private boolean tickSincePong;

    /** Calibrates the allowances from {@code bounds} and resets transient state. */
    void restart(ClockBounds bounds) {
        restart(bounds.earlyIncrementNanos(), bounds.earlyRoundingNanos());
    }

    /** Calibrates the allowances from an explicit increment and rounding and resets transient
     *  state. */
    void restart(long incrementNanos, long roundingNanos) {
        increment = incrementNanos;
        cutAllowance = increment + roundingNanos;
        // With an increment of 50 ms and 5 ms rounding, cut allowance is 55 ms and probe allowance
        // is 1055 ms.
        probeAllowance = ClockWindow.TWO_BATCHES_AND_RESIDUAL * increment + roundingNanos;
        clear();
    }

    void clear() {
        earliestArrival = UNSET;
        tickSincePong = false;
    }

    /**
     * The arrival rule, run after a tick. Returns how far the earliest arrival lies ahead of
     * {@code completed}, or zero when it is not ahead.
     */
    long tick(long completed, ClockWindow window) {
        tickSincePong = true;
        // Without the certificate the estimate is dropped rather than carried forward, and the
        // next pong must rebuild it.
        if (!window.hasNormalResidualCertificate()) {
            earliestArrival = UNSET;
            return 0;
        }
        earliestArrival += increment;
        if (earliestArrival <= completed) return 0;
        // Capped so that repeated increments cannot overflow.
        earliestArrival = Math.min(earliestArrival, 1L << 61);
        return earliestArrival - completed;
    }

    /**
     * The pong rule. A pong that is not proven by the window clears the earliest arrival; otherwise
     * the earliest arrival is raised from the completed sample and the visibility time.
     */
    void pong(long arrival, long complete, ClockWindow window) {
        if (!window.normalResidualProvenAt(arrival)) {
            earliestArrival = UNSET;
        } else {
            // The completed-sample bound is used only when a tick has run since the last pong; the
            // probe bound applies on every proven pong.
            if (tickSincePong) earliestArrival = Math.max(earliestArrival,
                    window.completedSampleLower() - cutAllowance);
            earliestArrival = Math.max(earliestArrival, complete - probeAllowance);
        }
        tickSincePong = false;
    }
}
