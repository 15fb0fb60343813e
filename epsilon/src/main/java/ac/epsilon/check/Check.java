package ac.epsilon.check;

import ac.epsilon.player.Verification;
import ac.epsilon.session.Session;

/**
 * One detection. {@code recorded()} runs for every recorded tick,
 * {@code simulated()} after each simulation.
 */
public abstract class Check {

    protected final Session session;
    private final String name;

    protected Check(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    public final String name() {
        return name;
    }

    public void recorded() {}

    public void simulated() {}

    /**
     * Routes through the session, which decides what a flag or a rejection leads to.
     */
    protected final void flag(String why) {
        session.flag(this, why);
    }

    protected final void reject(String why) {
        session.reject(this, why);
    }

    /** Rejects each late verification failure reported for {@code owner}. */
    protected final void rejectLate(Verification.Owner owner) {
        // Every late failure for the owner gets its own rejection, with its reason prefixed by
        // "late:".
        for (String why : session.player().verification().lateFailures(owner)) {
            reject("late: " + why);
        }
    }
}
