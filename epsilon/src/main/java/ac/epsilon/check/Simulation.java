/*
 * After each simulation, rejects the movement mismatch from the player's movement state, then
 * rejects late simulation verification failures; recorded ticks are ignored.
 */
package ac.epsilon.check;

import ac.epsilon.player.Verification;
import ac.epsilon.session.Session;

/** Rejects movement that does not match the simulation. */
public final class Simulation extends Check {

    Simulation(Session session) {
        super(session, "Simulation");
    }

    @Override
    public void simulated() {
        String why = session.player().movement.mismatch();
        if (why != null) {
            reject(why);
        }
        rejectLate(Verification.Owner.SIMULATION);
    }
}
