/*
 * Rejects interaction contradictions in three cases: an interaction mismatch on each recorded
 * tick, the same mismatch after simulation when the session ticked, and late interaction
 * verification failures.
 */
package ac.epsilon.check;

import ac.epsilon.player.Verification;
import ac.epsilon.session.Session;

/** Rejects interactions that contradict the player's recorded state. */
public final class Interaction extends Check {

    Interaction(Session session) {
        super(session, "Interaction");
    }

    @Override
    public void recorded() {
        String why = session.player().interactionMismatch();
        if (why != null) reject(why);
    }

    @Override
    public void simulated() {
        String why = session.player().interactionMismatch();
        // The late failures below are rejected whether or not the session ticked.
        if (session.ticked() && why != null) reject(why);
        rejectLate(Verification.Owner.INTERACTION);
    }
}
