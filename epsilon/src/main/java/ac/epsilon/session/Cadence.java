package ac.epsilon.session;

import java.util.Locale;

/**
 * Discrete fixed-tick clock window over connection bounds.
 *
 * <p>Checks the client's ticks against the default 50 ms tick and any
 * server-set tick rate, freeze or step budget.
 */
public final class Cadence {
    static final long DEFAULT_NANOS = 50_000_000L;
    static final int BURST_TICKS = 10;

    private final ClockBounds defaultBounds;
    private final ClockWindow baseline;
    private final TargetWindow targetWindow;
    private final ClockBounds.FixedTarget fixedTarget;

    private float windowMinimum = 50f;
    private float windowMaximum = 50f;
    private float targetMillis = 50f;
    private float pendingMaximum = 50f;
    private long windowChanges;
    private boolean frozen;
    private boolean pending;
    private boolean pendingStepAssignment;
    private boolean playing;
    private boolean slowTargetActive;
    private int assignedSteps;
    private long ticks;
    private long lowerStepDeadline;
    private long upperStepDeadline;
    // Ping sequence sent with the latest update; later updates may share it.
    private long latestUpdateFence = -1;
    private long nextStepBoundary = Long.MAX_VALUE;
    private long excessNanos;
    private int decision;

    /** Creates a cadence for the default policy. */
    Cadence() {
        this(ClockPolicy.DEFAULT);
    }

    /**
     * Creates a cadence under a bounded policy.
     */
    public Cadence(ClockPolicy policy) {
        this(policy.elapsedClock(), policy.residualUpperExclusive());
    }

    Cadence(ClockContract contract) {
        this(contract, 0);
    }

    Cadence(ClockContract contract, long lifetimeResidualUpperExclusive) {
        this.defaultBounds = ClockBounds.enclosing(contract, 50f, 50f);
        this.baseline = new ClockWindow(defaultBounds, lifetimeResidualUpperExclusive);
        this.targetWindow = new TargetWindow();
        this.fixedTarget = new ClockBounds.FixedTarget(contract);
    }

    /** Resets the cadence when the client enters play. */
    public void joined(long visibilityNanos) {
        decision = 0;
        excessNanos = 0;
        playing = true;
        slowTargetActive = false;
        ticks = 0;
        frozen = false;
        pending = false;
        pendingStepAssignment = false;
        assignedSteps = 0;
        lowerStepDeadline = 0;
        upperStepDeadline = 0;
        latestUpdateFence = -1;
        nextStepBoundary = Long.MAX_VALUE;
        targetMillis = 50f;
        pendingMaximum = 50f;
        windowMinimum = 50f;
        windowMaximum = 50f;
        baseline.restart(defaultBounds);
        baseline.joined(visibilityNanos);
        targetWindow.restart(defaultBounds);
    }

    /** Stops tick checks while the client is configuring. */
    public void configuring() {
        decision = 0;
        excessNanos = 0;
        playing = false;
        baseline.clear();
        targetWindow.clear();
    }

    /**
     * Applies the server's tick rate and freeze state.
     */
    public void tickingState(float rate, boolean paused, long clientboundFence) {
        // Rates below 1 are clamped to 1, so the period never exceeds one second; e.g. a rate of
        // 20 gives 50,000,000 ns.
        long nanos = (long) (1_000_000_000.0 / Math.max(rate, 1f));
        // The target never drops below the default 50 ms, so a rate above 20 still checks against
        // 50 ms.
        float newTarget = Math.max(50f, nanos / 1_000_000f);
        // An update that changes neither target nor freeze state opens no pending batch and keeps
        // the current fence.
        if (newTarget == targetMillis && paused == frozen) return;
        beginUpdate(clientboundFence);
        targetMillis = newTarget;
        frozen = paused;
        pendingMaximum = Math.max(pendingMaximum, targetMillis);
        // While pending, the window spans 50 ms up to the widest target seen in the batch, because
        // the client may still be on the old rate.
        useBounds(50f, pendingMaximum);
    }

    /** Assigns a finite server-set step budget to an otherwise paused clock. */
    public void tickingStep(int steps, long clientboundFence) {
        beginUpdate(clientboundFence);
        assignSteps(steps);
        useBounds(50f, pendingMaximum);
    }

    /** Resets the tick rate, freeze state and step budget for a new level. */
    public void newLevel(long clientboundFence) {
        beginUpdate(clientboundFence);
        targetMillis = 50f;
        frozen = false;
        assignSteps(0);
        useBounds(50f, pendingMaximum);
    }

    /** Records a ping reply; settles pending updates once the reply passes their fence. */
    public int pong(long arrivalNanos, long visibilityNanos, long answeredClientboundFence) {
        if (!playing) return 0;
        int decisions = baseline.pong(arrivalNanos, visibilityNanos);
        excessNanos = baseline.excessNanos();
        // Only a reply to a ping sent after the latest update settles it; a reply to an earlier or
        // equal fence leaves the widened window in place.
        if (pending && answeredClientboundFence > latestUpdateFence) {
            pending = false;
            if (pendingStepAssignment) {
                // The upper step deadline starts from the tick count at settlement, not at
                // assignment, since the client may tick under the old state until then.
                upperStepDeadline = ticks + assignedSteps;
                pendingStepAssignment = false;
            }
            // Settling may narrow the window to the exact target or back to the default.
            settledBounds();
        }
        if (!slowTargetActive) {
            decision = decisions;
            return decision;
        }
        // The target window sees pings only while the lower bound is above 50 ms.
        targetWindow.pong(arrivalNanos, visibilityNanos, baseline);
        decision = decisions;
        return decision;
    }

    /**
     * Records one observed client tick's policy-specific excess. Returns a mismatch handling flag.
     */
    public int tick(long nanos) {
        if (!playing) return 0;
        int decisions = baseline.tick(nanos);
        excessNanos = baseline.excessNanos();
        if (slowTargetActive) {
            long excess = targetWindow.tick(nanos, baseline);
            if (excess > 0) {
                excessNanos = Math.max(excessNanos, excess);
                // EARLY marks an early tick; mismatch() reads it as "early" rather than "late".
                decisions |= ClockWindow.EARLY;
            }
        }
        // Counts started ticks since joining play.
        ticks++;
        // Reaching a step deadline re-evaluates bounds, e.g. dropping from a fixed slow target to
        // 50..target once the lower deadline passes.
        if (ticks == nextStepBoundary) settledBounds();
        decision = decisions;
        return decision;
    }

    /** Nanoseconds of excess found by the most recent check. */
    public long excessNanos() {
        return excessNanos;
    }

    /**
     * Describes whichever interval bounds remain crossed, or null when the current tick is consistent
     * with the selected policy.
     */
    public String mismatch() {
        if (decision == 0) return null;
        // OUTSIDE_ARITHMETIC_DOMAIN signals that recorded time left the arithmetic domain and is
        // raised as an exception instead of described.
        if ((decision & ClockWindow.OUTSIDE_ARITHMETIC_DOMAIN) != 0) {
            throw new ArithmeticException(
                    "recorded time exceeds the client clock arithmetic domain"
            );
        }
        return String.format(
                Locale.ROOT,
                "tick %.1f ms %s under the recorded clock assumptions",
                excessNanos / 1_000_000.0,
                (decision & ClockWindow.EARLY) != 0 ? "early" : "late"
        );
    }

    /** Changes in the active interval bounds since creation. */
    public long windowChanges() {
        return windowChanges;
    }

    /** Started ticks since joining play. */
    public long ticks() {
        return ticks;
    }

    public float minimumTargetMillis() {
        return windowMinimum;
    }

    public float maximumTargetMillis() {
        return windowMaximum;
    }

    /** Returns whether a tick state update is still awaiting its ping reply. */
    public boolean hasPendingUpdates() {
        return pending;
    }

    /** Returns the largest number of ticks that the current deadline permits. */
    public long maximumRemainingSteps() {
        return Math.max(0, upperStepDeadline - ticks);
    }

    /** Returns the ticks required before a lower settled allowance may resume. */
    public long minimumRemainingSteps() {
        return Math.max(0, lowerStepDeadline - ticks);
    }

    private void beginUpdate(long fence) {
        // Fences must not decrease; equal fences are allowed so several updates in one batch share
        // one ping.
        if (fence < latestUpdateFence) {
            throw new IllegalArgumentException("decreasing ping update fence");
        }
        latestUpdateFence = fence;
        // The upper bound must cover every accepted target in this batch,
        // including same-batch increases (rate before pause).
        if (!pending) pendingMaximum = Math.max(windowMaximum, targetMillis);
        pending = true;
        // Step boundaries are suspended until the batch settles.
        nextStepBoundary = Long.MAX_VALUE;
    }

    private void assignSteps(int steps) {
        // Negative step counts are treated as zero.
        assignedSteps = Math.max(0, steps);
        // The lower deadline counts from the current tick, while the upper deadline is set only
        // when the batch settles.
        lowerStepDeadline = ticks + assignedSteps;
        pendingStepAssignment = true;
    }

    private void settledBounds() {
        // Unfrozen, the clock must run at the target exactly.
        if (!frozen) {
            nextStepBoundary = Long.MAX_VALUE;
            useBounds(targetMillis, targetMillis);
        } else if (lowerStepDeadline > ticks) {
            nextStepBoundary = lowerStepDeadline;
            useBounds(targetMillis, targetMillis);
        } else if (upperStepDeadline > ticks) {
            nextStepBoundary = upperStepDeadline;
            useBounds(50f, targetMillis);
        } else {
            nextStepBoundary = Long.MAX_VALUE;
            // Frozen with no step budget left: falls back to the default 50 ms bounds.
            useBounds(50f, 50f);
        }
    }

    private void useBounds(float minimum, float maximum) {
        // Unchanged bounds skip the retarget so windowChanges counts only real changes.
        if (minimum == windowMinimum && maximum == windowMaximum) return;
        final long newEarly;
        final long newLate;
        // The fixed target is used only for a maximum above 50 ms; the default bounds serve 50 ms.
        if (maximum == 50f) {
            newEarly = defaultBounds.earlyIncrementNanos();
            newLate = defaultBounds.lateIncrementNanos();
        } else {
            fixedTarget.select(maximum);
            newEarly = fixedTarget.earlyIncrementNanos();
            newLate = fixedTarget.lateIncrementNanos();
        }
        windowMinimum = minimum;
        windowMaximum = maximum;
        windowChanges++;
        baseline.retargetLate(newLate, defaultBounds.lateRoundingNanos());
        // The early-side target window runs only when the minimum exceeds 50 ms; otherwise only
        // the baseline's late bound is retargeted.
        slowTargetActive = minimum > 50f;
        if (slowTargetActive) {
            targetWindow.restart(newEarly, defaultBounds.earlyRoundingNanos());
        }
    }
}
