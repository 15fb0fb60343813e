package ac.epsilon.session;

/**
 * Nanosecond bounds on a client's tick arrivals under a {@link ClockContract}, for tick periods
 * within a range. The early side bounds how soon ticks can come, the late side how long a frame's
 * sample can trail its ticks; see {@link ClockWindow} for how each is used.
 *
 * <p>Over a span of clock steps {@code D} and a period of {@code T} steps, the float residual
 * counts {@code D / T} ticks give or take {@code (T + 4) * 2^-24} of them per tick: each frame
 * that reads a later step rounds its quotient and its sum once each, and frames that read the same
 * step add an exact zero. A clock reading is within one step of the time it was read at.
 */
record ClockBounds(long earlyIncrementNanos, long lateIncrementNanos, long earlyRoundingNanos,
                   long lateRoundingNanos, long dropFreeSpanNanos, long normalResidualSpanNanos) {

    /**
     * Bounds enclosing every period from {@code minimumMillis} to {@code maximumMillis}. For the
     * default clock and 50 ms: ticks at least 49.95 ms apart less 1 ms rounding, samples at most
     * 50.05 ms a tick plus 1.001 ms; no tick can be dropped within ten early increments less the
     * rounding (a frame must owe eleven to drop one), and the residual cannot overflow the float
     * into a saturated tick count within 2^30 periods.
     */
    static ClockBounds enclosing(ClockContract clock, float minimumMillis, float maximumMillis) {
        double fast = 1 + clock.rateTolerance(), slow = 1 - clock.rateTolerance();
        // The period is shortened by both the float miscount and a fast clock, and floored, so
        // that it stays a lower bound. For 50 ms on a 1 ms clock this is 50e6 / ((1 + 54 * 2^-24)
        // * 1.001), about 49.95 ms.
        long early = (long) Math.floor(minimumMillis * 1e6 / ((1 + floatError(clock, minimumMillis)) * fast));
        // This mirrors the early side with a slow clock, and ceil keeps it an upper bound, about
        // 50.05 ms for 50 ms.
        long late = (long) Math.ceil(maximumMillis * 1e6 / ((1 - floatError(clock, maximumMillis)) * slow));
        long rounding = clock.resolutionNanos();
        // The late rounding is stretched by the slow rate and rounded up, so 1 ms becomes 1.001 ms
        // for the default clock.
        return new ClockBounds(early, late, rounding, (long) Math.ceil(rounding / slow),
                ClockWindow.FRAME_TICK_LIMIT * early - rounding,
                (long) ((Math.scalb(minimumMillis * 1e6, 30) - rounding) / fast));
    }

    // The relative miscount of the float residual per tick, (T + 4) * 2^-24 for T clock steps.
    private static double floatError(ClockContract clock, float millis) {
        // T is the period in clock steps, 50 for 50 ms on a 1 ms clock, giving (50 + 4) * 2^-24,
        // about 3.2e-6.
        return Math.scalb(millis * 1e6 / clock.resolutionNanos() + 4, -24);
    }

    /** The increments of exactly one tick period, reselected as the server's tick rate changes. */
    static final class FixedTarget {
        private final ClockContract clock;
        private ClockBounds bounds;

        FixedTarget(ClockContract clock) {
            this.clock = clock;
        }

        void select(float maximumMillis) {
            // Passing the same value as both minimum and maximum makes the bounds fit only this
            // one period.
            bounds = enclosing(clock, maximumMillis, maximumMillis);
        }

        long earlyIncrementNanos() {
            return bounds.earlyIncrementNanos;
        }

        long lateIncrementNanos() {
            return bounds.lateIncrementNanos;
        }
    }
}
