package ac.epsilon.session;

/**
 * The clock assumptions a session is checked under: how the client's clock turns time into ticks,
 * what tick residual it may carry into the connection, which {@link Cadence} decisions reject,
 * and whether record times are real nanoseconds at the clock's nominal rate.
 */
public record ClockPolicy(ClockContract elapsedClock, long residualUpperExclusive, int enforced, boolean nominal) {
    /**
     * The live vanilla client: 50 ms ticks on a millisecond clock whose rate may stray 0.1% from
     * the server's (either machine's crystal drift and NTP slewing), and a residual always under
     * one tick, since every frame subtracts its whole ticks. Every decision rejects, and record
     * times are the server's own arrival times.
     */
    public static final ClockPolicy DEFAULT = new ClockPolicy(new ClockContract(1_000_000L, 1.0E-3), 1L,
            ClockWindow.EARLY | ClockWindow.LATE | ClockWindow.OUTSIDE_ARITHMETIC_DOMAIN, true);

    /** Whether a {@link Cadence} decision (its bit set) makes a mismatch under this policy. */
    public boolean enforces(int decision) {
        // Any shared bit enforces, so NO_CONTRADICTION (zero) never does.
        return (decision & enforced) != 0;
    }
}
